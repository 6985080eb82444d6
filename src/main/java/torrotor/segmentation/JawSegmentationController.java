/*
 * Keeps a crop box inside the image controller's volume and three voxel masks over that crop:
 * skull, upper jaw and lower jaw. The masks are flat BitSets, and the JawSegmentationContainer
 * turns them into jaw meshes. updateVolume thresholds the cropped voxels into the skull and upper
 * masks. A seed point then drives a 6-neighbour flood fill on a worker thread: the mandible grow
 * moves connected bone into the lower mask, and the maxilla grow keeps only the seed's component
 * of the upper mask. ROI cleaning, limiting-sphere painting and slice overlay images read and
 * write the same masks. Every mask indexes crop voxel (x,y,z) at z*ys_*xs_ + y*xs_ + x, so the
 * crop sizes must not change between building a mask and reading it.
 */
package torrotor.segmentation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxProgressMonitor;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.STLImplant2D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.FadingInfoDialog;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.math.RxVector3;
import sellemex.types.CSurfaceOverlay;

/**
 * 
 * JawSegmentationController is the master controller
 */

public class JawSegmentationController extends OverlayPlanModel implements ImageChangeListener, SliceChangeListener
{
	/**
	 * Supplies the volume sizes and pixel size, and the raw data as short[z][y*rootSX + x], which
	 * is read during thresholding and region growing.
	 */
	private ImageController m_ImageController;
	private JawSegmentationContainer segmentationContainer_;
	/**
	 * Root volume size in voxels. It is set in the constructor and on image change id 2, serves as
	 * the row stride into the image data, and bounds relative crop updates.
	 */
	int m_rootSX;
	int m_rootSY; 
	int m_rootSZ;
	double m_pixelSizeMM;
	/**
	 * Default crop side length in millimetres, divided by the pixel size to get voxels; at 0.2 mm
	 * per voxel it spans 800 voxels.
	 */
	private static double INIT_VOLUME_DIMENSION_MM = 160.0;
	
	// cropping data
	protected int cropOriginX_ = 0;
	protected int cropOriginY_ = 0;
	protected int cropOriginZ_ = 0;
	protected int cropX_ = 0;
	protected int cropY_ = 0;
	protected int cropZ_ = 0;
	
	/**
	 * Crop bounds in root voxel coordinates: the minimum is inclusive and the maximum exclusive,
	 * since the sizes are max minus min. The value -1 means unset, and getCroppedVolume then falls
	 * back to the whole volume.
	 */
	private int minX_ = -1;
	private int minY_ = -1;
	private int minZ_ = -1;
	private int maxX_ = -1;
	private int maxY_ = -1;
	private int maxZ_ = -1;
	// storage for the computaional segmentation data
	private Point3i segmentCorner_ = new Point3i();
	private int xs_ = 0;
	private int ys_ = 0;
	private int zs_ = 0;
	
	/**
	 * Voxels strictly above this intensity count as bone in updateVolume, and starting-volume
	 * voxels at or below it are dropped after a mandible grow.
	 */
	private int currentThreshold_ = 1500;
	/**
	 * Seed in root voxel coordinates. It is rounded and shifted by the crop corner before growing,
	 * and null disables regionGrowFromStoredSeedPoint.
	 */
	private Point3d m_regionGrowSeedPoint;
	/**
	 * Painted limiting volume in crop coordinates; the mandible grow ORs it into its result, so
	 * painted voxels act as additional seeds.
	 */
	BitSet m_regionGrowStartingVolume;
	/**
	 * Skull holds every thresholded voxel and stays fixed between thresholds. Upper starts as a
	 * copy of skull and loses voxels to the lower mask and to cleaning. Lower is filled only by
	 * the mandible grow.
	 */
	BitSet m_SkullSegmentation;
	BitSet m_LowerJawSegmentation;
	BitSet m_UpperJawSegmentation;
	/**
	 * Starts at 1000 and is replaced by the segmentation-threshold property only when that
	 * property is nonzero.
	 */
	private int m_VoxelPaintingThreshold = 1000;
	
	private FadingInfoDialog m_InfoDialog;
	Thread m_FinishingThread;
	/**
	 * Limiting sphere radius in millimetres, kept in 1..10 by modifyLimitingRadius and reset to 5
	 * on image change id 2.
	 */
	private double m_LimitingRadius = 5.0;
	
	// some flags for segmentation 
	boolean downsampling_ = false;         
	  boolean extraSmoothing_ = true;
	  boolean isSurgeryLicensed_ = false;
	  private RxCanvas3D.ROIType roiType_ = RxCanvas3D.ROIType.NONE;

	// possible jaw segmentation modes
	public static int SEGMENTATION_MODE_NONE = 0;
	public static int SEGMENTATION_MODE_CROPPING = 1;
	public static int SEGMENTATION_MODE_LIMITING_VOLUME = 2;
	public static int SEGMENTATION_MODE_SEED_POINT_MANDIBLE = 3;
	public static int SEGMENTATION_MODE_SEED_POINT_MAXILLA = 4;
	public static int SEGMENTATION_MODE_MANDIBLE_CLEANING = 5;
	public static int SEGMENTATION_MODE_MAXILLA_CLEANING = 6;
	
	private RendererPanelRT renderingPanel_;

	private int currentMode_ = SEGMENTATION_MODE_NONE;

	/**
	 * Registers itself as an image listener and copies the volume geometry. The masks start null,
	 * so the region grow methods return early until updateVolume has built the skull mask. The
	 * container is not set here, so setJawSegmentationContainer must be called before any method
	 * that delegates to it.
	 */
	public JawSegmentationController(ImageController imageController, 
			boolean isSurgeryLicensed)
	{
		m_ImageController = imageController;
		isSurgeryLicensed_ = isSurgeryLicensed;
		imageController.addImageChangeListener(this);
		
		m_rootSX = imageController.getSizeX();
		m_rootSY = imageController.getSizeY();
		m_rootSZ = imageController.getSizeZ();
		m_pixelSizeMM = imageController.getPixelSizeMM();
		
		m_regionGrowStartingVolume = null;
		m_SkullSegmentation = null;
		m_LowerJawSegmentation = null;
		m_UpperJawSegmentation = null;
		m_regionGrowSeedPoint = 
		null;
		
		if (RxProperties.getIntProperty(RxProperties.KEY_N_SEGMENTATION_THRESHOLD) != 0)
			m_VoxelPaintingThreshold = RxProperties.getIntProperty(RxProperties.KEY_N_SEGMENTATION_THRESHOLD);
	}

	// /////////////////////// GETTERS & SETTERS /////////////////////////////////

	public void setRendererPanel(RendererPanelRT renderingPanel)
	{
		renderingPanel_ = renderingPanel; 
	}
	
	public int getRootXS()
	{
		return m_rootSX;
	}

	public int getRootYS()
	{
		return m_rootSY;
	}

	public int getRootZS()
	{
		return  m_rootSZ;
	}

	public double getPixelSizeMM()
	{
		return m_pixelSizeMM;
	}

	public int getCurrentThreshold()
	{
		return currentThreshold_;
	}

	public boolean isSurgeryLicences()
	{
		return isSurgeryLicensed_;
	}
	
	public void setSegmentationMode(int mode)
	{
		currentMode_ = mode;
	}
	
	public int getSegmentationMode()
	{
		return currentMode_;
	}

	public RxCanvas3D.ROIType getSegmentationROIType()
	{
		return roiType_;
	}

	public void setSegmentationROIType(RxCanvas3D.ROIType roiType)
	{
		roiType_ = roiType;
	}

	public void setJawSegmentationContainer(JawSegmentationContainer segmentationContainer)
	{
		segmentationContainer_ = segmentationContainer;
	}

	public Point3i getSegmentCorner()
	{
		return segmentCorner_;
	}
	
	/**
	 * True only when both jaw masks exist; the lower mask appears after a mandible grow or
	 * resetSegmentationData.
	 */
	public boolean jawSegmentsExists()
	{
		if (m_UpperJawSegmentation == null || m_LowerJawSegmentation == null)
			return false;
		return true;
	}

	public int getSegmentXS()
	{
		return xs_;
	}

	public int getSegmentYS()
	{
		return ys_;
	}

	public int getSegmentZS()
	{
		return zs_;
	}
	
	/**
	 * Returns a new per-slice short array with 1 at each set voxel, or null when the mask is null.
	 */
	public short[][] getLowerJawSegmentation()
	{
		return convertBitSetToShortArray(m_LowerJawSegmentation);
	}
	
	public short[][] getUpperJawSegmentation()
	{
		return convertBitSetToShortArray(m_UpperJawSegmentation);
	}
	
	public void setDownSampling(boolean value)
	{
		segmentationContainer_.setDownsampling(value);
	}

	public boolean getDownSampling()
	{
		return segmentationContainer_.getDownsampling();
	}
	// /////////////////////// CONTROLLER BEHAVIOR //////////////////
	public void imageChangePerformed(ImageChangeEvent event)
	{
		// Only events whose source is the ImageController are handled; any other source is
		// ignored.
		if (event.getSource() instanceof ImageController)
		{
			ImageController imageController = (ImageController) event.getSource();

			int id = event.getID();
			// Id 2 re-reads the volume geometry, resets the crop to defaults and drops all masks,
			// because their indexing depended on the old crop sizes.
			if (id == 2)
			{
				// reinit all the data and sizes
				m_LimitingRadius = 5.0;
				
				m_rootSX = imageController.getSizeX();
				m_rootSY = imageController.getSizeY();
				m_rootSZ = imageController.getSizeZ();
				m_pixelSizeMM = imageController.getPixelSizeMM();
				
				// apply crop and jaw segmentation defaults
				if (m_pixelSizeMM <= 0.4)
					segmentationContainer_.setDownsampling(true);
				else
					segmentationContainer_.setDownsampling(false);
				segmentationContainer_.resetRootData();
				
				// 160 mm in voxels < imageWidth ?
				if ( (int) (INIT_VOLUME_DIMENSION_MM / m_pixelSizeMM) < m_rootSX) 
				{
					int center = m_rootSX / 2;
					int d = (int) ((INIT_VOLUME_DIMENSION_MM / m_pixelSizeMM)/2.0);
					minX_ = center - d;
					maxX_ = center + d;
				}
				else
				{
					minX_ = 0;
					maxX_ = m_rootSX;
				}
				// 160 mm in voxels < imageHeight ?
				if ( (int) (INIT_VOLUME_DIMENSION_MM / m_pixelSizeMM) < m_rootSY) 
				{
					minY_ = 0;
					maxY_ = (int) (INIT_VOLUME_DIMENSION_MM / m_pixelSizeMM);
				}
				else
				{
					minY_ = 0;
					maxY_ = m_rootSY;
				}
				
				// 160 mm in voxels < imageDepth ?
				if ( (int) (INIT_VOLUME_DIMENSION_MM / m_pixelSizeMM) < m_rootSZ) 
				{
					minZ_ = m_rootSZ - (int) (INIT_VOLUME_DIMENSION_MM / m_pixelSizeMM);
					maxZ_ = m_rootSZ;
				}
				else
				{
					minZ_ = 0;
					maxZ_ = m_rootSZ;
				}
				updateCornerAndDimensions();
				m_LowerJawSegmentation = null;
				m_UpperJawSegmentation = null;
				m_regionGrowStartingVolume = null;
				m_SkullSegmentation = null;
			}
			else if (id == 3)
			{
				clearData();
			}
		}
	}
		
	public void sliceChangePerformed(SliceChangeEvent event)
	{
		int id = event.getID();
		boolean changeOn = event.getChangeState();

		// Ids 2, 38, 19 and 27 are all forwarded as model event 20 carrying the change state;
		// other ids are ignored.
		if (id == 2 || id == 38)
	    {
			this.fireModelChangeEvent(20, changeOn);
	    }
		
		if (id == 19 || id == 27)
		{
			this.fireModelChangeEvent(20, changeOn);
		}
	}
	
	/**
	 * Sizes are exclusive differences: min 50 and max 450 give xs_ 400.
	 */
	private void updateCornerAndDimensions()
	{
		segmentCorner_.x = minX_;
		segmentCorner_.y = minY_;
		segmentCorner_.z = minZ_;
		xs_ = maxX_ - minX_;
		ys_ = maxY_ - minY_;
		zs_ = maxZ_ - minZ_;
	}
	
	/**
	 * True detaches the container's meshes; false forgets the seed, so a stored-seed regrow does
	 * nothing until a new seed is picked.
	 */
	public void setJawSegmentationMode(boolean mode)
	{
		if (mode == true)
			segmentationContainer_.detach();
		else
			m_regionGrowSeedPoint = null;
	}

	/**
	 * Detaches and resets the container, leaves every mask null and fires event 23. Region grows
	 * then return early until updateVolume runs again.
	 */
	public void clearData()
	{
		segmentationContainer_.detach();
		segmentationContainer_.reset();
		
		RxLogWriter.LOG.debug("Reseting volume segmentation data...");
		m_LowerJawSegmentation = new BitSet(0);
		m_UpperJawSegmentation = new BitSet(0);
		m_regionGrowStartingVolume = new BitSet(0);
		m_SkullSegmentation = new BitSet(0);
		m_LowerJawSegmentation = null;
		m_UpperJawSegmentation = null;
		m_regionGrowStartingVolume = null;
		m_SkullSegmentation = null;
		fireModelChangeEvent(23, null);
	}
	
	/**
	 * Event 23 is fired only when the container reports that reloading changed something.
	 */
	public void reload()
	{
		boolean needToUpdate = segmentationContainer_.reload();

		if (needToUpdate == true)
			fireModelChangeEvent(23, null);
	}
	
	/**
	 * Passes the mask as slices together with the threshold and crop geometry, so the container
	 * can place the mesh in root coordinates.
	 */
	public void generateUpperJawMesh(boolean segmentationFinished)
	{
		short[][] segmentation = convertBitSetToShortArray(m_UpperJawSegmentation);
		segmentationContainer_.generateUpperJawMesh(segmentation, 
				currentThreshold_, segmentCorner_, xs_, ys_, zs_, segmentationFinished);
	}
	
	public void generateLowerJawMesh(boolean segmentationFinished)
	{
		short[][] segmentation = convertBitSetToShortArray(m_LowerJawSegmentation);
		segmentationContainer_.generateLowerJawMesh(segmentation, 
				currentThreshold_, segmentCorner_, xs_, ys_, zs_, segmentationFinished);
	}
	
	/**
	 * Rebuilds only the flagged meshes, always with segmentationFinished false, and fires event 23
	 * only when updateView is set.
	 */
	public void regenerateMeshes(boolean upper, boolean lower, boolean updateView)
	{
		if (upper == true)
			generateUpperJawMesh(false);
		if (lower == true)
			generateLowerJawMesh(false);
		if (updateView == true)
			fireModelChangeEvent(23);
	}
	
	public void regenerateLowerMesh()
	{
		generateLowerJawMesh(false);
		fireModelChangeEvent(23);
	}
	
	public void addJaw(int overlayType, CSurfaceOverlay overlay)
	{
		segmentationContainer_.addJaw(overlayType,  overlay);
	}
	
	/**
	 * Unpacks the flat mask into one row-major array per slice. With xs_ 4 and ys_ 3, voxel
	 * (1,2,5) is bit 5*12 + 2*4 + 1 = 69 and lands in slice 5 at index 9. The array always has
	 * zs_*xs_*ys_ entries whatever the mask's own length.
	 */
	private short[][] convertBitSetToShortArray(BitSet segment)
	{
		if (segment == null)
			return null;
		short[][] segmentAsShorts = new short[zs_][xs_ * ys_];
		for (int z = 0; z < zs_; z++)
			for (int y = 0; y < ys_; y++)
				for (int x = 0; x < xs_; x++)
					if (segment.get(z * ys_ * xs_ + y * xs_ + x) == true)
						segmentAsShorts[z][y * xs_ + x] = 1;
		return segmentAsShorts;
	}

	/**
	 * Sets absolute bounds by truncating the doubles, recomputes the corner, fires event 16, then
	 * calls updateVolume(-1). That keeps the threshold, rebuilds the skull and upper masks at the
	 * new size and drops the lower mask.
	 */
	public void setSegmentationCrop(double minX, double minY, double minZ, 
			double maxX, double maxY, double maxZ)
	{
		minX_ = (int)minX;
		minY_ = (int)minY;
		minZ_ = (int)minZ;
		maxX_ = (int)maxX;
		maxY_ = (int)maxY;
		maxZ_ = (int)maxZ;
		updateCornerAndDimensions();
		fireModelChangeEvent(16, null);
		updateVolume(-1);
	}
	
	/**
	 * Adds deltas to the bounds. Each delta is applied only if the result stays in range (min at
	 * least 0, max below the root size); otherwise that bound is left unchanged. For example,
	 * maxX_ 450 with root 500 and delta +60 gives 510, so 450 is kept. The masks are not rebuilt
	 * here.
	 */
	public void updateSegmentationCrop(double minX, double minY, double minZ, 
			double maxX, double maxY, double maxZ)
	{
		if (minX_ + (int)minX >= 0)
			minX_ += (int)minX;
		if (minY_ + (int)minY >= 0)
			minY_ += (int)minY;
		if (minZ_ + (int)minZ >= 0)
			minZ_ += (int)minZ;
		if (maxX_ + (int)maxX < m_rootSX)
			maxX_ += (int)maxX;
		if (maxY_ + (int)maxY < m_rootSY)
			maxY_ += (int)maxY;
		if (maxZ_ + (int)maxZ < m_rootSZ)
			maxZ_ += (int)maxZ;
		
		updateCornerAndDimensions();
		fireModelChangeEvent(16, null);
	}
	
	/**
	 * Returns {minX, minY, minZ, maxX, maxY, maxZ}; if any bound is still -1, the whole volume is
	 * returned instead.
	 */
	public double[] getCroppedVolume()
	{
		if ((minX_ == -1 ) || (minY_ == -1) || (minZ_ == -1) ||
			(maxX_ == -1 ) || (maxY_ == -1) || (maxZ_ == -1))	
		{
			// Just for safety rasons use whole volume
			return new double[] {0.0, 0.0, 0.0, m_rootSX, m_rootSY, m_rootSZ};
		}
		return new double[] {minX_, minY_, minZ_, maxX_, maxY_, maxZ_};
	}

	/**
	 * A threshold of -1 keeps the current one. Every crop voxel whose root intensity is above the
	 * threshold is set in both the skull and upper masks, the lower mask and its mesh are dropped,
	 * the upper mesh is rebuilt and event 23 is fired.
	 */
	public void updateVolume(int threshold)
	{
		if (threshold != -1)
			currentThreshold_ = threshold;
		
		// reset the data sets
		short[][] image = m_ImageController.getData();

		m_SkullSegmentation = new BitSet(xs_ * ys_ * zs_);
		m_UpperJawSegmentation = new BitSet(xs_ * ys_ * zs_);
		m_LowerJawSegmentation = null; 
		segmentationContainer_.removeLowerJawMesh();

		int xRoot = 0;
		int yRoot = 0;
		int zRoot = 0;
		for (int z = 0; z < zs_; z++)
			for (int y = 0; y < ys_; y++)
				for (int x = 0; x < xs_; x++)
				{
					xRoot = minX_ + x;
					yRoot = minY_ + y;
					zRoot = minZ_ + z;
					// Crop offsets are added to reach root coordinates, and within slice zRoot the
					// row stride is m_rootSX.
					if (image[zRoot][yRoot * m_rootSX + xRoot] > currentThreshold_)
					{
						m_SkullSegmentation.set(z * ys_ * xs_ + y * xs_ + x, true);
						m_UpperJawSegmentation.set(z * ys_ * xs_ + y * xs_ + x, true);
					}
				}

		generateUpperJawMesh(false);
		fireModelChangeEvent(23);
	}
	
	/**
	 * Replaces the painted limiting volume with an empty mask sized to the current crop and fires
	 * event 16.
	 */
	public void resetRegionGrowStartingVolume()
	{
		m_regionGrowStartingVolume = new BitSet(xs_ * ys_ * zs_);
		fireModelChangeEvent(16, null);
	}
	
	/**
	 * The stored seed reruns the mandible grow only in LIMITING_VOLUME mode and the maxilla grow
	 * in every other mode, unlike startNewRegionGrow, which tests SEED_POINT_MANDIBLE.
	 */
	public void regionGrowFromStoredSeedPoint()
	{
		if (m_regionGrowSeedPoint == null)
			return;

		if ((m_regionGrowSeedPoint != null))
		{
			if (currentMode_ == SEGMENTATION_MODE_LIMITING_VOLUME)
				regionGrowMandible(1);
			else
				regionGrowMaxilla(1);
		}
	}
	
	/**
	 * The picked surface point is moved 2 units along the normalized ray before conversion, so the
	 * seed lies past the surface hit into the volume.
	 */
	public void startNewRegionGrow(Point3d j3dPoint, Vector3d ray)
	{
		// the marker is in the segmentation => add the marker position and march from there into the volume
		ray.normalize();
		ray.scale(2.0);
		j3dPoint.add(ray);
		// convert j3D point to Voxel point
		Point3d seedPoint = JawSegmentationContainer.getJ3DPointAsVoxelPoint(j3dPoint, 
				m_pixelSizeMM, m_rootSZ);
		startNewRegionGrow(seedPoint);
	}

	/**
	 * Stores the seed, then runs the mandible grow in SEED_POINT_MANDIBLE mode and the maxilla
	 * grow in any other mode; the seed must lie inside the crop.
	 */
	public void startNewRegionGrow(Point3d seedPoint)
	{
		m_regionGrowSeedPoint = seedPoint;

		if ((m_regionGrowSeedPoint != null))
		{
			if (currentMode_ == SEGMENTATION_MODE_SEED_POINT_MANDIBLE)
				regionGrowMandible(1);
			else
				regionGrowMaxilla(1);
		}		
	}

	
	/**
	 * One entry per grow request; the worker compares entries only by identity to detect newer
	 * requests.
	 */
	private class RegionGrowData
	{
		public final int threshold; // ignored for now
		public RegionGrowData(int _t)
		{
			threshold = _t;
		}
	}
	/**
	 * Shared request queue, guarded by its own monitor. Non-empty means a worker thread is
	 * running, so new requests only append instead of starting another thread.
	 */
	private final ArrayList<RegionGrowData> m_PendingRegionGrowData = new ArrayList<RegionGrowData>();
	
	/**
	 * Coalesces requests. The request that makes the queue size 1 starts a worker; later calls
	 * only append. The worker repeats the grow until the entry it processed is still the last one,
	 * so bursts of clicks end in a single final result. Needs the skull and upper masks from
	 * updateVolume.
	 */
	public void regionGrowMandible(final int lowerThreshold)
	{
		// check if data is already there
		if ((m_SkullSegmentation == null) || (m_UpperJawSegmentation == null))
			return;
		
		Thread regionGrower = null;
		synchronized (m_PendingRegionGrowData)
		{
			m_PendingRegionGrowData.add(new RegionGrowData(lowerThreshold));
			if (m_PendingRegionGrowData.size() == 1)
				regionGrower = new Thread(new Runnable()
				{
					public void run()
					{
						// If nothing has been painted yet, an empty starting volume sized to the
						// crop is created so the OR below adds no voxels.
						if (m_regionGrowStartingVolume == null)
							m_regionGrowStartingVolume = new BitSet(xs_ * ys_ * zs_);
						
						/* Start region growing */
						
						RegionGrowData latestData = null;
						BitSet tmpLowerJawSegmentation = null;
						// latestData stays null to request another pass; it is reset to null at
						// the end of a pass if newer requests arrived meanwhile.
						while (latestData == null)
						{
							tmpLowerJawSegmentation = new BitSet(xs_ * ys_ * zs_);
							m_LowerJawSegmentation = new BitSet(xs_ * ys_ * zs_);
							synchronized (m_PendingRegionGrowData)
							{
								latestData = m_PendingRegionGrowData.get(m_PendingRegionGrowData.size() - 1);
							}
							
							/* To take the limiting volume into account, or the results of	 */
							/* the previous region grow.  Effectively limiting volume acts 	 */
							/* as a seed point when available.								 */
							tmpLowerJawSegmentation.or(m_regionGrowStartingVolume);
					
							// convert seed point to subvolume seed point
							Point3i seedPointInSubVolume = new Point3i((int) (m_regionGrowSeedPoint.x + 0.5), 
									(int) (m_regionGrowSeedPoint.y + 0.5), (int) (m_regionGrowSeedPoint.z + 0.5));
							// The seed is rounded to the nearest voxel and shifted into crop
							// coordinates: x 120.6 with corner 50 becomes 121 - 50 = 71.
							seedPointInSubVolume.x -= segmentCorner_.x;
							seedPointInSubVolume.y -= segmentCorner_.y;
							seedPointInSubVolume.z -= segmentCorner_.z;
					
							// region grow using BitSets and an Integer stack
							JawSegmentationStack stack = new JawSegmentationStack();
							JawSegmentationStackXYZ xyz = new JawSegmentationStackXYZ();
							stack.push(seedPointInSubVolume.x, seedPointInSubVolume.y, seedPointInSubVolume.z);
							// 	just mark the seed point in the mask
							stack.peek(xyz);
							// The seed is marked even if it lies below the threshold, so it is
							// always part of the result.
							tmpLowerJawSegmentation.set(xyz.z * ys_ * xs_ + xyz.y * xs_ + xyz.x, true);
					
							// Depth-first flood fill. Each popped voxel pushes those of its six
							// face neighbours that are in the skull mask and not yet marked.
							// Marking on push means each voxel enters the stack at most once.
							while (stack.empty() == false)
							{
								// get a point for testing from out of the stack								
								stack.pop(xyz);
									
								// put all 6-neighbors which belong to the object on the stack
								int x = xyz.x;
								int y = xyz.y;
								int z = xyz.z;
									
								// (-1,0,0)
								if ((x > 0) && (m_SkullSegmentation.get(z * ys_ * xs_ + y * xs_ + (x - 1)) == true)
										&& (tmpLowerJawSegmentation.get(z * ys_ * xs_ + y * xs_ + (x - 1)) == false))
								{
									stack.push(x - 1, y, z);
									tmpLowerJawSegmentation.set(z * ys_ * xs_ + y * xs_ + (x - 1), true);
								}
					
								// (+1,0,0)
								if ((x < xs_ - 1) && (m_SkullSegmentation.get(z * ys_ * xs_ + y * xs_ + (x + 1)) == true)
										&& (tmpLowerJawSegmentation.get(z * ys_ * xs_ + y * xs_ + (x + 1)) == false))
								{
									stack.push(x + 1, y, z);
									tmpLowerJawSegmentation.set(z * ys_ * xs_ + y * xs_ + (x + 1), true);
								}
					
								// (0,-1,0)
								if ((y > 0) && (m_SkullSegmentation.get(z * ys_ * xs_ + (y - 1) * xs_ + x) == true)
										&& (tmpLowerJawSegmentation.get(z * ys_ * xs_ + (y - 1) * xs_ + x) == false))
								{
									stack.push(x, y - 1, z);
									tmpLowerJawSegmentation.set(z * ys_ * xs_ + (y - 1) * xs_ + x, true);
								}
					
								// (0,+1,0)
								if ((y < ys_ - 1) && (m_SkullSegmentation.get(z * ys_ * xs_ + (y + 1) * xs_ + x) == true)
										&& (tmpLowerJawSegmentation.get(z * ys_ * xs_ + (y + 1) * xs_ + x) == false))
								{
									stack.push(x, y + 1, z);
									tmpLowerJawSegmentation.set(z * ys_ * xs_ + (y + 1) * xs_ + x, true);
								}
					
								// (0,0,-1)
								if ((z > 0) && (m_SkullSegmentation.get((z - 1) * ys_ * xs_ + y * xs_ + x) == true)
										&& (tmpLowerJawSegmentation.get((z - 1) * ys_ * xs_ + y * xs_ + x) == false))
								{
									stack.push(x, y, z - 1);
									tmpLowerJawSegmentation.set((z - 1) * ys_ * xs_ + y * xs_ + x, true);
								}
					
								// (0,0,+1)										
								if ((z < zs_ - 1) && (m_SkullSegmentation.get((z + 1) * ys_ * xs_ + y * xs_ + x) == true)
										&& (tmpLowerJawSegmentation.get((z + 1) * ys_ * xs_ + y * xs_ + x) == false))
								{
									stack.push(x, y, z + 1);
									tmpLowerJawSegmentation.set((z + 1) * ys_ * xs_ + y * xs_ + x, true);
								}
							}									

							// Post-pass over the crop that separates the masks and filters the
							// painted seeds.
							int xRoot = 0;
							int yRoot = 0;
							int zRoot = 0;
							short[][] image = m_ImageController.getData();
							for (int z = 0; z < zs_; z++)
								for (int y = 0; y < ys_; y++)
									for (int x = 0; x < xs_; x++)
									{
										// make sure that there won't be any overlap with the upper jaw
										// mask and take off every voxel from the upper mask which overlaps
										// the mandible area
										if (m_UpperJawSegmentation.get(z * ys_ * xs_ + y * xs_ + x) == true &&
												tmpLowerJawSegmentation.get(z * ys_ * xs_ + y * xs_ + x) == true)
										{
											// A voxel that is in both the upper mask and the grown
											// result is removed from the upper mask, so the two
											// jaw masks stay disjoint.
											m_UpperJawSegmentation.set(z * ys_ * xs_ + y * xs_ + x, false);
										}
										
										// drop starting volume voxels that are not above the threshold
										if (m_regionGrowStartingVolume.get(z * ys_ * xs_ + y * xs_ + x) == true)
										{
											xRoot = minX_ + x;
											yRoot = minY_ + y;
											zRoot = minZ_ + z;
											if (image[zRoot][yRoot * m_rootSX + xRoot] <= currentThreshold_)
											{
												tmpLowerJawSegmentation.set(z * ys_ * xs_ + y * xs_ + x, false);
											}
										}
									}

							m_LowerJawSegmentation.clear();
							// The finished mask replaces the lower mask in one assignment, so
							// readers see either the old or the new mask object.
							m_LowerJawSegmentation = tmpLowerJawSegmentation;
							synchronized (m_PendingRegionGrowData)
							{
								// If the processed entry is still last, no newer request came in:
								// the queue is cleared and the loop exits. Otherwise another pass
								// runs and picks up the current seed.
								if (m_PendingRegionGrowData.indexOf(latestData) == m_PendingRegionGrowData.size()-1)
									m_PendingRegionGrowData.clear();
								else
									latestData = null;
							}
						} // while

						// Mesh rebuilding and event 23 are posted to the Swing event thread after
						// the final pass.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								generateUpperJawMesh(false);
								generateLowerJawMesh(false);
								fireModelChangeEvent(23);							
							}
						});
					}
				});
		} // synch
		if (regionGrower != null)
			regionGrower.start();
	}
	
	/**
	 * Same request coalescing as the mandible grow, but it needs the skull and lower masks, so it
	 * does nothing before a mandible grow or resetSegmentationData.
	 */
	public void regionGrowMaxilla(final int lowerThreshold)
	{
		Thread regionGrower = null;
		// check if data is already there
		if ((m_SkullSegmentation == null) || (m_LowerJawSegmentation == null))
			return;

		synchronized (m_PendingRegionGrowData)
		{
			m_PendingRegionGrowData.add(new RegionGrowData(lowerThreshold));
			if (m_PendingRegionGrowData.size() == 1)
				regionGrower = new Thread(new Runnable()
				{
					public void run()
					{
						/* Begin segmentation */

						RegionGrowData latestData = null;
						BitSet tmpUpperJawSegmentation = null;
						while (latestData == null)
						{
							tmpUpperJawSegmentation = new BitSet(xs_ * ys_ * zs_);
							synchronized (m_PendingRegionGrowData)
							{
								latestData = m_PendingRegionGrowData.get(m_PendingRegionGrowData.size() - 1);
							}
							// convert seed point to subvolume seed point
							Point3i seedPointInSubVolume = new Point3i((int) (m_regionGrowSeedPoint.x + 0.5),
									(int) (m_regionGrowSeedPoint.y + 0.5), (int) (m_regionGrowSeedPoint.z + 0.5));
							seedPointInSubVolume.x -= segmentCorner_.x;
							seedPointInSubVolume.y -= segmentCorner_.y;
							seedPointInSubVolume.z -= segmentCorner_.z;
					
							// region grow using BitSets and an Integer stack
							JawSegmentationStack stack = new JawSegmentationStack();
							JawSegmentationStackXYZ xyz = new JawSegmentationStackXYZ();
							stack.push(seedPointInSubVolume.x, seedPointInSubVolume.y, seedPointInSubVolume.z);
							// mark the seed point in the mask
							stack.peek(xyz);
							tmpUpperJawSegmentation.set(xyz.z * ys_ * xs_ + xyz.y * xs_ + xyz.x, true);
					
							while (stack.empty() == false)
							{
								// get a point for testing from out of the stack									
								stack.pop(xyz);
									
								// put all 6-neighbors which belong to the object on the stack
								int x = xyz.x;
								int y = xyz.y;
								int z = xyz.z;
									
								// Growth passes only through voxels that are in the upper mask and
								// not in the lower mask. The result is the part of the upper mask
								// connected to the seed; unreachable upper voxels are dropped when
								// it replaces the mask.
								if ((x > 0) && (m_UpperJawSegmentation.get(z * ys_ * xs_ + y * xs_ + (x - 1)) == true) 
										&& (m_LowerJawSegmentation.get(z * ys_ * xs_ + y * xs_ + (x - 1)) == false)
										&& (tmpUpperJawSegmentation.get(z * ys_ * xs_ + y * xs_ + (x - 1)) == false))
								{
									stack.push(x - 1, y, z);
									tmpUpperJawSegmentation.set(z * ys_ * xs_ + y * xs_ + (x - 1), true);
								}
								
								if ((x < xs_ - 1) && (m_UpperJawSegmentation.get(z * ys_ * xs_ + y * xs_ + (x + 1)) == true)
										&& (m_LowerJawSegmentation.get(z * ys_ * xs_ + y * xs_ + (x + 1)) == false)
										&& (tmpUpperJawSegmentation.get(z * ys_ * xs_ + y * xs_ + (x + 1)) == false))
								{
									stack.push(x + 1, y, z);
									tmpUpperJawSegmentation.set(z * ys_ * xs_ + y * xs_ + (x + 1), true);
								}
								
								if ((y > 0) && (m_UpperJawSegmentation.get(z * ys_ * xs_ + (y - 1) * xs_ + x) == true)
										&& (m_LowerJawSegmentation.get(z * ys_ * xs_ + (y - 1) * xs_ + x) == false)
										&& (tmpUpperJawSegmentation.get(z * ys_ * xs_ + (y - 1) * xs_ + x) == false))
								{
									stack.push(x, y - 1, z);
									tmpUpperJawSegmentation.set(z * ys_ * xs_ + (y - 1) * xs_ + x, true);
								}
								
								if ((y < ys_ - 1) && (m_UpperJawSegmentation.get(z * ys_ * xs_ + (y + 1) * xs_ + x) == true)
										&& (m_LowerJawSegmentation.get(z * ys_ * xs_ + (y + 1) * xs_ + x) == false)
										&& (tmpUpperJawSegmentation.get(z * ys_ * xs_ + (y + 1) * xs_ + x) == false))
								{
									stack.push(x, y + 1, z);
									tmpUpperJawSegmentation.set(z * ys_ * xs_ + (y + 1) * xs_ + x, true);
								}
								
								if ((z > 0) && (m_UpperJawSegmentation.get((z - 1) * ys_ * xs_ + y * xs_ + x) == true)
										&& (m_LowerJawSegmentation.get((z - 1) * ys_ * xs_ + y * xs_ + x) == false)
										&& (tmpUpperJawSegmentation.get((z - 1) * ys_ * xs_ + y * xs_ + x) == false))
								{
									stack.push(x, y, z - 1);
									tmpUpperJawSegmentation.set((z - 1) * ys_ * xs_ + y * xs_ + x, true);
								}
								
								if ((z < zs_ - 1) && (m_UpperJawSegmentation.get((z + 1) * ys_ * xs_ + y * xs_ + x) == true)
										&& (m_LowerJawSegmentation.get((z + 1) * ys_ * xs_ + y * xs_ + x) == false)
										&& (tmpUpperJawSegmentation.get((z + 1) * ys_ * xs_ + y * xs_ + x) == false))
								{
									stack.push(x, y, z + 1);
									tmpUpperJawSegmentation.set((z + 1) * ys_ * xs_ + y * xs_ + x, true);
								}
								
							}

							// The connected component replaces the whole upper mask.
							m_UpperJawSegmentation.clear();
							m_UpperJawSegmentation = tmpUpperJawSegmentation;
							synchronized (m_PendingRegionGrowData)
							{
								if (m_PendingRegionGrowData.indexOf(latestData) == m_PendingRegionGrowData.size()-1)
									m_PendingRegionGrowData.clear();
								else
									latestData = null;
							}
						} // while
					
						// Only the upper mesh is rebuilt, because the lower mask is untouched.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								generateUpperJawMesh(false);
								fireModelChangeEvent(23);
							}
						});
					}
				});
		}
		if (regionGrower != null)
			regionGrower.start();
	}

	/**
	 * Clears all masks and container state, reloads the container, then fires event 23 again
	 * unconditionally.
	 */
	public void cancelSegmentation()
	{
		clearData();
		reload();
		fireModelChangeEvent(23);
	}

	public void updateJawSegmentationMeshes()
	{
		fireModelChangeEvent(23, null);
	}
	
	public void jawSegmentationStartingVolumeChanged()
	{
		fireModelChangeEvent(16, null);
	}
	
	/**
	 * Leaves both jaw masks empty but non-null, so jawSegmentsExists returns true and the maxilla
	 * grow can run.
	 */
	public void resetSegmentationData()
	{
		RxLogWriter.LOG.debug("Reseting volume segmentation data...");
		m_LowerJawSegmentation = new BitSet();
		m_UpperJawSegmentation = new BitSet();
	}
	
	/**
	 * ORs the lower voxels into the upper mask, leaves the lower mask null, rebuilds both meshes
	 * and fires event 23; it does nothing unless both masks exist.
	 */
	public void returnLowerJawVoxelsToUpperJaw()
	{
		if ((m_UpperJawSegmentation == null) || (m_LowerJawSegmentation == null))
			return;
		
		// move the content of the lower into the upper set..
		for (int z = 0; z < zs_; z++)
			for (int y = 0; y < ys_; y++)
				for (int x = 0; x < xs_; x++)
				{
					if (m_LowerJawSegmentation.get(z * ys_ * xs_ + y * xs_ + x) == true)
						m_UpperJawSegmentation.set(z * ys_ * xs_ + y * xs_ + x, true);
				}
		// clear the lower segmentation
		m_LowerJawSegmentation.clear();
		m_LowerJawSegmentation = new BitSet();
		m_LowerJawSegmentation = null;
		// re-generate now everything
		generateUpperJawMesh(false);
		generateLowerJawMesh(false);
		fireModelChangeEvent(23);
	}
	
	/**
	 * Converts the radius from millimetres to voxels and scales it: 5 mm at 0.25 mm per voxel with
	 * factor 1 gives 20.
	 */
	public double getLimitingRadius(double scaleFactor)
	{
		double radius = (m_LimitingRadius / m_pixelSizeMM) * scaleFactor;
		return radius;
	}
	
	/**
	 * Adds the delta and clamps to 1..10 mm: 9.5 + 2 gives 10, and 1.5 - 1 gives 1.
	 */
	public void modifyLimitingRadius(double diff)
	{
		double radius = m_LimitingRadius + diff;
		if (radius < 1.0)
			m_LimitingRadius = 1.0;
		else if (radius > 10.0)
			m_LimitingRadius = 10.0;
		else
			m_LimitingRadius = radius;
	}
	
	/**
	 * Event 23 is fired only when the container reports a colour change.
	 */
	public void setJawColor(int id, Color color)
	{
		boolean needToUpdate = segmentationContainer_.setJawColor(id, color);
	
		if (needToUpdate == true)
			fireModelChangeEvent(23, null);
	}
	
	/**
	 * The single-jaw variant fires event 27, while the two-flag variant fires event 23; both fire
	 * only when the container reports a change.
	 */
	public void setJawVisible(int id, boolean visible)
	{
		boolean needToUpdate = segmentationContainer_.setJawVisible(id, visible);
	
		if (needToUpdate == true)
			fireModelChangeEvent(27);
	}

	public void setJawVisible(boolean upperVisible, boolean lowerVisible)
	{
		boolean needToUpdate = segmentationContainer_.setJawVisible(upperVisible, lowerVisible);
	
		if (needToUpdate == true)
			fireModelChangeEvent(23);
	}
	
	public boolean isLowerJawVisible()
	{
		return segmentationContainer_.isLowerJawVisible();
	}
	
	public boolean isUpperJawVisible()
	{
		return segmentationContainer_.isUpperJawVisible();
	}
	
	public CSurfaceOverlay getUpperJawOverlay()
	{
		return segmentationContainer_.getUpperJawOverlay();
	}
	
	public CSurfaceOverlay getLowerJawOverlay()
	{
		return segmentationContainer_.getLowerJawOverlay();
	}
	
	public Shape3D getUpperJawMesh()
	{
		return segmentationContainer_.getUpperJawMesh();
	}
	
	public Shape3D getLowerJawMesh()
	{
		return segmentationContainer_.getLowerJawMesh();
	}

	public RxBranchGroup getUpperJawBranch()
	{
		return segmentationContainer_.getUpperJawBranch();
	}

	public RxBranchGroup getLowerJawBranch()
	{
		return segmentationContainer_.getLowerJawBranch();
	}
	
	public BitSet getRegionGrowStartingVolume()
	{
		return m_regionGrowStartingVolume;
	}
	
	
	///////////////////// Finishing jaw segmentation ////////////////////
	public boolean isSegmenting()
	{
		// True while the finishing thread is still alive.
		if ((m_FinishingThread != null) && (m_FinishingThread.isAlive() == true))
			return true;
		else
			return false;
	}
		
	/**
	 * Resets the mode and ROI type on the calling thread, then runs the finishing steps on a new
	 * thread: detach, delete jaw tracking measurements, two container addJaw calls, optional
	 * surgery UI updates with event 39, and leaving segmentation mode. Any exception is logged,
	 * and the final Swing update still runs. The progress monitor is shown after the thread
	 * starts.
	 */
	public void finishJawSegmentationAndGenerateMeshes(final boolean saveOnlyVoxels, final ActionController actionController, final JawTrackingController JTController)
	{
		final RxProgressMonitor progressMonitor = new RxProgressMonitor (
				null, 
				null, 
				ResImg3D.MSG_JAW_INTERRUPTION_ATTEMPT,  
				"",
				1, 
				10, 
				true, 
				false);
		
		currentMode_ = SEGMENTATION_MODE_NONE;
		roiType_ = RxCanvas3D.ROIType.NONE;
		
		// Both popup delays are 0 and progress starts at 1 of the 1..10 range, so the monitor
		// appears immediately.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);
		progressMonitor.setProgress(1);
		
		m_FinishingThread = new Thread(
				new Runnable()
				{
					public void run()
					{
						progressMonitor.setProgress(2);
						try
						{
							segmentationContainer_.detach();
							
							// delete jaw tracking measurements
							JTController.deleteAllMeasurements();
							progressMonitor.setProgress(3);
							
							// do the remaining overlay stuff
							segmentationContainer_.addJaw(19, 1);
							progressMonitor.setProgress(5);
							segmentationContainer_.addJaw(19, 2);
																				
							if (saveOnlyVoxels == true)
							{								
								// The surgery UI may be null; in that case only the progress and
								// event 39 steps run.
								if (m_ImageController.getModule().getSurgeryUI() != null)
								{
									m_ImageController.getModule().getSurgeryUI().setImageVisible(0);
									m_ImageController.getModule().getSurgeryUI().setRendThreshold(getCurrentThreshold());
								}
								
								progressMonitor.setProgress(7);
								
								fireModelChangeEvent(39);
								progressMonitor.setProgress(8);
								if (m_ImageController.getModule().getSurgeryUI() != null)
									m_ImageController.getModule().getSurgeryUI().refreshTreeNow();
							}

							actionController.setJawSegmentationMode("E", false);
							progressMonitor.setProgress(9);
						}
						catch (Exception e)
						{
							RxLogWriter.LOG.catching(e);
						}
						
						// Posted after the try block, so the image update, container reload and
						// final progress value 10, the monitor maximum, happen even if a step
						// failed.
						SwingUtilities.invokeLater(new Runnable()
						{
						public void run()
							{
							    m_ImageController.updateCurrentImage();
							    reload();
							    progressMonitor.setProgress(10);
							}
						});
					}
				}
			);
		RxLogWriter.LOG.debug("Start building jaws segmentations");
		m_FinishingThread.start();
		progressMonitor.show();
		RxLogWriter.LOG.debug("Jaws segmentations complete");
	}
		
	public void deleteJawSegmentations(boolean updateViews)
	{
		segmentationContainer_.deleteJawSegmentations();
		
		if (updateViews)
			fireModelChangeEvent(23, null);
	}
	
	public int getVoxelPaintingThreshold()
	{
		return m_VoxelPaintingThreshold;
	}
	
	public boolean hasSegmentedJaws()
	{
		return segmentationContainer_.hasSegmentedJaws();
	}
	
	// ///////////////////////////////
	//       Jaw Segmentation Visualization
	// //////////////////////////////
	public BufferedImage getLimitingVolumeCutImage(Object dir,
			CubeOrientation orient, int w, int wdir, int h, int hdir,
			int d, int slice)
	{
		// The painted limiting volume is drawn only in LIMITING_VOLUME mode; every other mode gets
		// null.
		if (currentMode_ == SEGMENTATION_MODE_LIMITING_VOLUME)
			return getSegmentationCutImage(m_regionGrowStartingVolume, 
					segmentCorner_, xs_, ys_, zs_,
					dir, orient, JawSegmentationContainer.LIMITING_VOLUME_RED, w, wdir, h, hdir, d, 
					slice);
		else
			return null;
	}
	
	public BufferedImage getLowerJawSegmentationCutImage(Object dir,
			CubeOrientation orient, int w, int wdir, int h, int hdir,
			int d, int slice)
	{
		return getSegmentationCutImage(m_LowerJawSegmentation, 
				segmentCorner_, xs_, ys_, zs_, 
				dir, orient, JawSegmentationContainer.LOWER_JAW_SHAPE_COLOR, w, wdir, h, hdir, d, 
				slice);
	}
	
	public BufferedImage getUpperJawSegmentationCutImage(Object dir,
			CubeOrientation orient, int w, int wdir, int h, int hdir,
			int d, int slice)
	{
		return getSegmentationCutImage(m_UpperJawSegmentation, 
				segmentCorner_, xs_, ys_, zs_,
				dir, orient, JawSegmentationContainer.UPPER_JAW_SHAPE_COLOR, w, wdir, h, hdir, d, 
				slice);
	}
	
    public Vector<STLImplant2D> getPlaneSegmentationProjection(CubeOrientation orientation, String moduleKey, int slice)
    {
    	// Projects the current upper and lower meshes onto the slice using the root geometry and
    	// pixel size.
    	return JawSegmentationContainer.getPlaneSegmentationProjection(orientation, moduleKey, slice,
    			this.segmentationContainer_.getUpperJawMesh(),
    			this.segmentationContainer_.getLowerJawMesh(),
    			m_rootSX, m_rootSY, m_rootSZ, m_pixelSizeMM);
    }

	/** 
	 *  Returns an image which shows a plane of the segmentation volume
	 *  @param segmentation   The 3d zxy segmentation BitSet
	 *  @param corner   	  The corner of the volume in the original volume 
	 *  @param segment_xs     The x size of the volume.
	 *  @param segment_ys     The y size of the volume.
	 *  @param segment_zs     The z size of the volume.
	 *  @param dir    		  Image direction
	 *  @param orient  		  Align image direction
	 *  @param c			  Color of the segmentation
	 *  @param w			  Image size
	 *  @param wdir			  Width direction
	 *  @param h			 
	 *  @param hdir
	 *  @param d
	 *  @param slice
	 *  @return image of the volume
	 */
	public static BufferedImage getSegmentationCutImage(BitSet segmentation,
			Point3i corner,
			int segment_xs, int segment_ys, int segment_zs,
		    Object dir, 
			CubeOrientation orient,
			Color c,
			int w, int wdir, int h, int hdir, int d, int slice)
	{
		// A null mask yields no image, so callers must handle null.
		if (segmentation == null)
		  return null;

		Vector3d uwv;
		Vector3d uhv;
		Vector3d udv;
		uwv = orient.getWidthVec(dir);
		uhv = orient.getHeightVec(dir);
		udv = orient.getBaseVec(dir);
		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
		
		// wdir and hdir scale the unit width and height vectors, setting the step and direction
		// per pixel.
		uw = uw.scale(wdir);
		uh = uh.scale(hdir);
	
		// The start point is the centre minus half the width, height and depth, plus slice steps
		// along depth. With w 100, that is 50 width steps back from the centre.
		RxVector3 uc = new RxVector3(orient.getCenter(dir));
		uc = uc.add(uw.scale(w * (-0.5)));
		uc = uc.add(uh.scale(h * (-0.5)));
		uc = uc.add(ud.scale(d * (-0.5)));
		uc = uc.add(ud.scale(slice));
		Vector3d rowVector = new Vector3d();
		// The half-voxel shift pairs with the +0.5 rounding in isInside.
		rowVector.x = uc.x - 0.5;
		rowVector.y = uc.y - 0.5;
		rowVector.z = uc.z - 0.5;

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		// Pixels are written directly into the image's backing int array; pixels that are never
		// set stay 0, which is fully transparent.
		final int pixels[] = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		getSlicePixels(rowVector, uw, w, uh, h, 
				segmentation, corner, segment_xs, segment_ys, segment_zs, pixels, c);

		return img;
	}
	
	private static int[] getSlicePixels(Vector3d rowVector, RxVector3 uw, int w,
			RxVector3 uh, int h, BitSet segmentation, Point3i corner,
			int xs, int ys, int zs, int pixels[], Color c)
	{
		// Packs ARGB with alpha 175: pure red becomes 0xAFFF0000.
		int a = 175;
		int r = c.getRed();
		int g = c.getGreen(); 
		int b = c.getBlue();
		int color = ((a << 24) + (r << 16) + (g << 8) + b );
		int ix = 0;
		for (int y = 0; y < h; ++y)
		{
			double px = rowVector.x;
			double py = rowVector.y;
			double pz = rowVector.z;
			// The point is advanced before sampling, so the first sample in each row is the row
			// start plus one width step.
			for (int x = 0; x < w; ++x, ++ix)
			{
				px += uw.x;
				py += uw.y;
				pz += uw.z;
				boolean inside = isInside(segmentation, corner, xs, ys, zs, px, py, pz);
				if (inside == true)
					pixels[ix] = color;
			}
			// Each next row starts one height step from the previous row's start, independent of
			// the width steps taken.
			rowVector.x += uh.x;
			rowVector.y += uh.y;
			rowVector.z += uh.z;
		}
		return pixels;
	}
	
	private static boolean isInside(BitSet binaryImage, 
			Point3i corner, int xs, int ys, int zs, double x, double y, double z)
	{
		// Rejects points outside the crop. The upper limit is size - 1, so rounding stays in
		// range: with corner 0 and xs 10, x 8.9 rounds to 9 and is accepted, while x 9.0 is
		// rejected.
		if (x < corner.x || y < corner.y || z < corner.z
				|| x >= corner.x + xs - 1
				|| y >= corner.y + ys - 1
				|| z >= corner.z + zs - 1)
			return false;

		// Adding 0.5 and truncating rounds to the nearest voxel for the non-negative coordinates
		// that pass the check above.
		int x_int = (int)(x + 0.5);
		int y_int = (int)(y + 0.5);
		int z_int = (int)(z + 0.5);
		
		int x_seg = x_int - corner.x; 
		int y_seg = y_int - corner.y; 
		int z_seg = z_int - corner.z; 
		
		if (binaryImage.get(z_seg * ys * xs + y_seg * xs + x_seg) == true)
			return true;
		else
			return false;
	}
	
	/**
	 * Shifts the caller's point into crop coordinates in place, so the caller sees it modified.
	 * Then it paints or erases and fires event 16 with the module key.
	 */
	public void drawJawSegmentationLimitingSphere(Point3d p, double radius, 
			boolean erase, String moduleKey)
	{
		if (m_regionGrowStartingVolume == null)
			return;
		p.x -= segmentCorner_.x;
		p.y -= segmentCorner_.y;
		p.z -= segmentCorner_.z;
		drawSphere(m_regionGrowStartingVolume, p, radius, erase, xs_, ys_, zs_);
		fireModelChangeEvent(16, moduleKey);
	}

	/**
	 * Scans the sphere's bounding box, clamped to the volume, and sets or clears each voxel whose
	 * squared distance is below r². For p (10,10,10) and r 2, x runs from 7 to 13, and voxels
	 * exactly r away are excluded. Returns false only for a null mask.
	 */
	public static boolean drawSphere(BitSet startingVolumeData, Point3d p, 
			double r, boolean erase, int xs, int ys, int zs)
	{
		if (startingVolumeData == null)
			return false;

		// is basically a cube but will go over 'v' with cheap 'if' operations
		int xStart = Math.max(0, (int) (p.x - r - 1 ));
		int yStart = Math.max(0, (int) (p.y - r - 1 ));
		int zStart = Math.max(0, (int) (p.z - r - 1 ));
		int xEnd = Math.min(xs, (int) (p.x + r + 2 ));
		int yEnd = Math.min(ys, (int) (p.y + r + 2 ));
		int zEnd = Math.min(zs, (int) (p.z + r + 2 ));	
		double rSquared = r * r;
 
		byte val = 0;
		if (erase == false)
			val = 1;

		for (int z = zStart; z < zEnd; z++)
			for (int y = yStart; y < yEnd; y++)
				for (int x = xStart; x < xEnd; x++)
				{
					// check for contrast ...
					Point3d p2 = new Point3d(x, y, z); 
					if ((p2.distanceSquared(p)) < rSquared)
					{
						if (val == 0)
							startingVolumeData.set(z * ys * xs + y * xs + x, false);
						else
							startingVolumeData.set(z * ys * xs + y * xs + x, true);
					}
				}
		return true;
	}
	
	///////////////////////////////////////////////////
	///////  Cleaning of Uper- and Lower Jaw mesh  ////
	////////////////////////////////////////////////
	
	public void cleanSegmentedJaw()
	{
		// Cleans the upper mask in MAXILLA_CLEANING mode and the lower mask in MANDIBLE_CLEANING
		// mode; other modes do nothing.
		if (currentMode_ == SEGMENTATION_MODE_MAXILLA_CLEANING)
			cleanUpperJawSegmentation();
		else if (currentMode_ == SEGMENTATION_MODE_MANDIBLE_CLEANING)
			cleanLowerJawSegmentation();
	}

	/**
	 * Clears every upper voxel whose root position lies inside the renderer's ROI, then clears the
	 * ROI and rebuilds the upper mesh. Requires setRendererPanel to have been called.
	 */
	private void cleanUpperJawSegmentation()
	{
		if (m_UpperJawSegmentation == null)
			return;
	
		for (int z = 0; z < zs_; z++)
			for (int y = 0; y < ys_; y++)
				for (int x = 0; x < xs_; x++)
				{	
					if (m_UpperJawSegmentation.get(z * ys_ * xs_ + y * xs_ + x) == true)
					{
						Point3d voxelInRoot = new Point3d(segmentCorner_.x + x, 
								segmentCorner_.y + y, 
								segmentCorner_.z + z);
						if (renderingPanel_.voxelIsInsideROI(voxelInRoot) == true)
							m_UpperJawSegmentation.set(z * ys_ * xs_ + y * xs_ + x, false);
					}
				}
		renderingPanel_.getRayTracingPanel().clearROI();
		
		generateUpperJawMesh(false);
		fireModelChangeEvent(23);
	}
	
	/**
	 * Moves ROI voxels from the lower mask back into the upper mask instead of discarding them,
	 * but rebuilds only the lower mesh.
	 */
	private void cleanLowerJawSegmentation()
	{
		if ((m_LowerJawSegmentation == null) || (m_UpperJawSegmentation == null))
			return;

		for (int z = 0; z < zs_; z++)
			for (int y = 0; y < ys_; y++)
				for (int x = 0; x < xs_; x++)
				{	
					if (m_LowerJawSegmentation.get(z * ys_ * xs_ + y * xs_ + x) == true)
					{
						Point3d voxelInRoot = new Point3d(segmentCorner_.x + x, 
								segmentCorner_.y + y, 
								segmentCorner_.z + z);
						if (renderingPanel_.voxelIsInsideROI(voxelInRoot) == true)
						{
							m_LowerJawSegmentation.set(z * ys_ * xs_ + y * xs_ + x, false);
							m_UpperJawSegmentation.set(z * ys_ * xs_ + y * xs_ + x, true);
						}
					}
				}
		renderingPanel_.getRayTracingPanel().clearROI();
		
		generateLowerJawMesh(false);
		fireModelChangeEvent(23);
	}
	
	/**
	 * Divides millimetres by the pixel size and flips z. At 0.25 mm, z 20 mm becomes 80 voxels,
	 * and with rootSZ 400 the result is 320. The float cast reduces z precision.
	 */
	public Point3d getWorldPointAsVoxelPoint(Point3d p)
	{
		Point3d voxelPoint = new Point3d(p);
		// convert pixel size
		voxelPoint.scale(1.0 / m_pixelSizeMM);
		// reverse z-axis
		voxelPoint.z = (float) (m_rootSZ - voxelPoint.z);
		return voxelPoint;
	}

	/**
	 * Inverse of getWorldPointAsVoxelPoint: flips z against the root depth, then multiplies by the
	 * pixel size to get millimetres.
	 */
	public Point3d getVoxelPointAsJ3DPoint(Point3d voxelPoint)
	{
		Point3d pmm = new Point3d(voxelPoint);
		pmm.z = (float) m_rootSZ - pmm.z;
		pmm.scale((float) m_pixelSizeMM);
		return pmm;
	}
}
