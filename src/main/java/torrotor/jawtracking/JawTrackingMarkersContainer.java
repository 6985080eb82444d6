/*
 * Keeps the jaw-tracking marker spheres in three linked forms: a shared list of ball centres, the
 * image annotations of type 59 (upper set) and 60 (lower set), and one Java 3D branch of spheres
 * per set. reload and loadMarkerPoints read existing annotations into the list.
 * addSphereCenterPoint and deleteMarkerPoint edit the list from picked voxel points. Once exactly
 * ten balls exist, updateMarkerPoints splits them into two sets of five and can write them back as
 * annotations. The branch getters rebuild the scene branches lazily, and the visibility and colour
 * fields set both how the branches are built and whether the 2D marker overlays are returned.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import torrotor.module.ImageController;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.FadingInfoDialog;
import torrotor.ui.Markers2D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;

public class JawTrackingMarkersContainer {
	private ImageController m_ImageController;
	
	private CAnnotation m_UpperMarkersAnnotation;
	private CAnnotation m_LowerMarkersAnnotation;
	private RxBranchGroup m_UpperMarkerBranch;
	private RxBranchGroup m_LowerMarkerBranch;
	/**
	 * Holds balls of both sets in one list, told apart by each ball's position (59 or 60). At most
	 * ten balls are kept, and the list is rebuilt in sorted order once it is full.
	 */
	private ArrayList<TrackingBall> m_trackingCenterPointsInVox;
	
	/**
	 * Mirrors the annotation's visibility. It is applied to each newly built branch, and when
	 * false the matching voxel getter returns null instead of a Markers2D.
	 */
	private boolean upperVisible_ = true;
	private boolean lowerVisible_ = true;
	
	private static Color DEFAULT_UPPER_MARKER_COLOR = new Color(255, 0, 255);
	private static Color DEFAULT_LOWER_MARKER_COLOR = new Color(0, 204, 204);
	private Color currentUpperColor_ = DEFAULT_UPPER_MARKER_COLOR;
	private Color currentLowerColor_ = DEFAULT_LOWER_MARKER_COLOR;
	
	/**
	 * Stores one centre in both voxel and mm coordinates, so both forms must always be set
	 * together through the two setters. position_ is the annotation type the ball belongs to.
	 */
	private class TrackingBall {
		private Point3d pVoxel_ = null;
		private Point3d pMM_ = null;
		private int position_ = -1;
		
		private TrackingBall(Point3d p, int position, boolean inVoxels) {
			position_ = position;
			if (inVoxels)
				setPointInVoxels(p);
			else
				setPointInMM(p);
		}
		
		/**
		 * Mirrors z against the volume depth, then scales by the pixel size. For example, with
		 * sizeZ 400 and pixel size 0.2, voxel (100, 50, 30) becomes (100, 50, 370) and then mm
		 * (20, 10, 74).
		 */
		private void setPointInVoxels(Point3d pVoxel) {
			pVoxel_ = pVoxel;
			double scaleVal = m_ImageController.getPixelSizeMM(); //Since we want mm, convert the pixelsizeinput to mm.
			pMM_ = new Point3d(pVoxel_);
			pMM_.z = (float) m_ImageController.getSizeZ() - pMM_.z;
			pMM_.scale(scaleVal);
		}
		
		/**
		 * Does the inverse of setPointInVoxels in the opposite order: scale first, then mirror z.
		 * For example, mm (20, 10, 74) with pixel size 0.2 gives (100, 50, 370), and with sizeZ
		 * 400 the z becomes 30, returning the original voxel point.
		 */
		private void setPointInMM(Point3d pMM) {
			pMM_ = pMM;
			double scaleVal = 1.0 / m_ImageController.getPixelSizeMM(); //Since we want voxels, convert the pixelsizeinput to voxels.
			pVoxel_ = new Point3d(pMM_);
			pVoxel_.scale(scaleVal);
			pVoxel_.z = (float) m_ImageController.getSizeZ() - pVoxel_.z;
		}
		
		private int getPosition() {
			return position_;
		}
		
		private Point3d getVoxelPoint() {
			return pVoxel_;
		}

		private Point3d getMMPoint() {
			return pMM_;
		}
	}
	

	public JawTrackingMarkersContainer(ImageController imageController) {
		m_ImageController = imageController;
		
		m_trackingCenterPointsInVox = new ArrayList<TrackingBall>();
	}
	
	/**
	 * Calls detach before dropping the branch references, so the spheres leave the scene graph
	 * while they can still be reached. Annotations stay on the image; only the references to them
	 * are dropped.
	 */
	public void clearData() {
		detach();
		m_trackingCenterPointsInVox.clear();
		m_UpperMarkersAnnotation = null;
		m_LowerMarkersAnnotation = null;
		m_UpperMarkerBranch = null;
		m_LowerMarkerBranch = null;
	}

	/**
	 * Removes both marker annotations from the image, but the balls and branches are left in
	 * place.
	 */
	public void delete() {
		if (m_UpperMarkersAnnotation != null)
			m_ImageController.deleteAnnotation(m_UpperMarkersAnnotation);
		if (m_LowerMarkersAnnotation != null)
			m_ImageController.deleteAnnotation(m_LowerMarkersAnnotation);
		m_UpperMarkersAnnotation = null;
		m_LowerMarkersAnnotation = null;
	}
	
	/**
	 * Relies on the ALLOW_DETACH capability set in createMarkerBranch. The fields are kept, so the
	 * same branches can be returned again later.
	 */
	public void detach() {
		if (m_UpperMarkerBranch != null)
			m_UpperMarkerBranch.detachParent();
		if (m_LowerMarkerBranch != null)
			m_LowerMarkerBranch.detachParent();
	}
	
	/**
	 * Rebuilds all state from the image's annotations. The order matters: loadMarkerPoints fills
	 * the ball list and sets the annotation fields, and those fields are read next for visibility
	 * and colour, before the branches are built. With no annotation of a type, the defaults
	 * (visible, default colour) are used. The new branches are not attached here.
	 */
	public void reload() {
		clearData();
		
		m_UpperMarkersAnnotation = null;
		m_LowerMarkersAnnotation = null;
		
		ArrayList<Point3d> upperJawSphereCenterPointsInMM = loadMarkerPoints(59);
		ArrayList<Point3d> lowerJawSphereCenterPointsInMM = loadMarkerPoints(60);
		
		upperVisible_ = true;
		currentUpperColor_ = DEFAULT_UPPER_MARKER_COLOR;
		if (m_UpperMarkersAnnotation != null) {
			upperVisible_ = m_UpperMarkersAnnotation.isVisible();
			currentUpperColor_ = m_UpperMarkersAnnotation.getColor();
		}
		
		lowerVisible_ = true;
		currentLowerColor_ = DEFAULT_LOWER_MARKER_COLOR;
		if (m_LowerMarkersAnnotation != null) {
			lowerVisible_ = m_LowerMarkersAnnotation.isVisible();
			currentLowerColor_ = m_LowerMarkersAnnotation.getColor();
		}
		
		updateUpperMarkerBranch(upperJawSphereCenterPointsInMM);
		updateLowerMarkerBranch(lowerJawSphereCenterPointsInMM);
	}
	
	/**
	 * The sort and the branch rebuild run only at exactly ten balls. A sort failure is logged at
	 * debug level and the branches are then left as they were. The two local lists only receive
	 * the sorted points; the ball list itself is what carries the result. With updateAnnotation
	 * set, the annotations are written whatever the count, always as visible.
	 */
	public void updateMarkerPoints(boolean updateAnnotation) {
		if (m_trackingCenterPointsInVox != null) {
			if (m_trackingCenterPointsInVox.size() == 10) {
				ArrayList<Point3d> upperJawSphereCenterPoints = new ArrayList<Point3d>();
				ArrayList<Point3d> lowerJawSphereCenterPoints = new ArrayList<Point3d>();
				try {
					sortSphereCenterPoints(upperJawSphereCenterPoints, lowerJawSphereCenterPoints);
					updateMarkerBranches();
				} catch (Exception e) {
					RxLogWriter.LOG.debug(e.getStackTrace());
				}
			}
			
			if (updateAnnotation) {
				ArrayList<Point3d> upperJawSphereCenterPointsInMM = getUpperTrackingCenterPointsInMM();
				ArrayList<Point3d> lowerJawSphereCenterPointsInMM = getLowerTrackingCenterPointsInMM();
				addMarkerPoints(upperJawSphereCenterPointsInMM, lowerJawSphereCenterPointsInMM, currentUpperColor_, currentLowerColor_, true);
			}
		}
	}
	
	/**
	 * Re-reads visibility from the annotations, when present, before building, so the branches
	 * match what the annotation list shows.
	 */
	private void updateMarkerBranches() {
		if (m_trackingCenterPointsInVox != null) {
			ArrayList<Point3d> upperJawSphereCenterPointsInMM = getUpperTrackingCenterPointsInMM();
			ArrayList<Point3d> lowerJawSphereCenterPointsInMM = getLowerTrackingCenterPointsInMM();
			
			upperVisible_ = true;
			if (m_UpperMarkersAnnotation != null)
				upperVisible_ = m_UpperMarkersAnnotation.isVisible();
			lowerVisible_ = true;
			if (m_LowerMarkersAnnotation != null)
				lowerVisible_ = m_LowerMarkersAnnotation.isVisible();
			
			updateUpperMarkerBranch(upperJawSphereCenterPointsInMM);
			updateLowerMarkerBranch(lowerJawSphereCenterPointsInMM);
		}
	}
	
	/**
	 * An empty or null list clears the field instead of building an empty branch, so
	 * getUpperMarkerBranch will keep trying to rebuild it.
	 */
	private void updateUpperMarkerBranch(ArrayList<Point3d> upperJawSphereCenterPointsInMM) {
		if (upperJawSphereCenterPointsInMM != null && !upperJawSphereCenterPointsInMM.isEmpty()) {
			m_UpperMarkerBranch = createMarkerBranch(upperJawSphereCenterPointsInMM, currentUpperColor_);
			m_UpperMarkerBranch.setVisible(upperVisible_);
			m_UpperMarkerBranch.compile();
		} else
			m_UpperMarkerBranch = null;
	}

	private void updateLowerMarkerBranch(ArrayList<Point3d> lowerJawSphereCenterPointsInMM) {
		if (lowerJawSphereCenterPointsInMM != null && !lowerJawSphereCenterPointsInMM.isEmpty()) {
			m_LowerMarkerBranch = createMarkerBranch(lowerJawSphereCenterPointsInMM, currentLowerColor_);
			m_LowerMarkerBranch.setVisible(lowerVisible_);
			m_LowerMarkerBranch.compile();
		} else
			m_LowerMarkerBranch = null;
	}

	/*
	 * Loads the points of the annotation of the given type into a points array. If no markers were found, an empty points array is returned.
	 * Returns null if no image is available or loading fails.
	 * Also initializes the internal variable to point to the correct CAnnotations.
	 */
	private ArrayList<Point3d> loadMarkerPoints(int annotationType) {
		if (!m_ImageController.imageAvailable())
			return null;
		
		LinkedList<CAnnotation> cannotations = m_ImageController.getCAnnotations();
		ArrayList<Point3d> markers = new ArrayList<Point3d>();
		try {
			CAnnotation markersAnnotation = null;
			for (CAnnotation canno : cannotations) {
				if (canno.getType() == annotationType) {
					LinkedList<AnnotationVertex> vertices = canno.getVertices();
					for (AnnotationVertex vertex : vertices) {
						Point3d p = new Point3d(vertex.getDx(), vertex.getDy(), vertex.getDz());
						//AnnotationVertex works in mm, we work in voxels
						TrackingBall tb = new TrackingBall(new Point3d(p), annotationType, false);
						markers.add(p);
						m_trackingCenterPointsInVox.add(tb);
					}
					markersAnnotation = canno;
					break; //if we enter this loop data was found, which means no more looping is needed
				}
			}

			// When no annotation of this type was found, this assigns null, so a stale reference
			// from before cannot survive a load.
			if (annotationType == 59)
				m_UpperMarkersAnnotation = markersAnnotation;
			else if (annotationType == 60)
				m_LowerMarkersAnnotation = markersAnnotation;
			return markers;
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.info("JawTrackingUI:setCImage() - Failed to load markers  - " + e.getMessage(), true);
			return null;
		}
	}

	/**
	 * Starts from a fresh list before reload, so balls from an earlier session are not mixed with
	 * the loaded ones.
	 */
	public void initTrackingBallSegmentationMode() {
		m_trackingCenterPointsInVox = new ArrayList<TrackingBall>();
		reload();
	}
	
	/*
	 * Saves the points as annotations on the image.
	 */
	private void addMarkerPoints(ArrayList<Point3d> upperMarkerPoints, ArrayList<Point3d> lowerMarkerPoints, Color upperColor, Color lowerColor, boolean areMarkersVisible) {
		// Builds both annotations from mm points. If no annotation of a type is held yet, the new
		// one is added to the image. If one is held and its content differs, the new one replaces
		// it under the same annotation number and keeps the old visibility instead of the
		// areMarkersVisible argument. An exception is only logged, so a failure in the upper part
		// leaves the lower annotation unchanged.
		int annoNum;
		try {
			LinkedList<AnnotationVertex> verticesUpper = new LinkedList<AnnotationVertex>();
			for (Point3d p : upperMarkerPoints) {
				AnnotationVertex vertex = new AnnotationVertex();
				vertex.setDx(p.getX());
				vertex.setDy(p.getY());
				vertex.setDz(p.getZ());
				verticesUpper.add(vertex);
			}
			
			Annotation annoUpper = new Annotation();
			annoUpper.setAnnotationType(59);
			annoUpper.setAnnotationColor(upperColor.getRGB());
			if (areMarkersVisible)
				annoUpper.setVisibility(2);
			else
				annoUpper.setVisibility(1);
			annoUpper.setAnnotationText("Upper markers");
			
			CAnnotation newUpperMarkersAnnotation = new CAnnotation(annoUpper, verticesUpper);
			if (m_UpperMarkersAnnotation == null) {
				m_ImageController.addAnnotation(newUpperMarkersAnnotation);
				m_UpperMarkersAnnotation = newUpperMarkersAnnotation;
			} else {
				if(m_UpperMarkersAnnotation.isEqual(newUpperMarkersAnnotation) == false) {
					annoNum = m_UpperMarkersAnnotation.getAnnotationNumber();
					newUpperMarkersAnnotation.setAnnotationNumber(annoNum);
					newUpperMarkersAnnotation.setVisible(m_UpperMarkersAnnotation.isVisible());
					m_ImageController.updateAnnotation(newUpperMarkersAnnotation, annoNum);
					m_UpperMarkersAnnotation = newUpperMarkersAnnotation;
				}
			}

			LinkedList<AnnotationVertex> verticesLower = new LinkedList<AnnotationVertex>();
			for (Point3d p : lowerMarkerPoints) {
				AnnotationVertex vertex = new AnnotationVertex();
				vertex.setDx(p.getX());
				vertex.setDy(p.getY());
				vertex.setDz(p.getZ());
				verticesLower.add(vertex);
			}
			
			Annotation annoLower = new Annotation();
			annoLower.setAnnotationType(60);
			annoLower.setAnnotationColor(lowerColor.getRGB());
			if (areMarkersVisible)
				annoLower.setVisibility(2);
			else
				annoLower.setVisibility(1);
			annoLower.setAnnotationText("Lower markers");
			
			CAnnotation newLowerMarkersAnnotation = new CAnnotation(annoLower, verticesLower);
			if (m_LowerMarkersAnnotation == null) {
				m_ImageController.addAnnotation(newLowerMarkersAnnotation);
				m_LowerMarkersAnnotation = newLowerMarkersAnnotation;
			} else {
				if(m_LowerMarkersAnnotation.isEqual(newLowerMarkersAnnotation) == false) {
					annoNum = m_LowerMarkersAnnotation.getAnnotationNumber();
					newLowerMarkersAnnotation.setAnnotationNumber(annoNum);
					newLowerMarkersAnnotation.setVisible(m_LowerMarkersAnnotation.isVisible());
					m_ImageController.updateAnnotation(newLowerMarkersAnnotation, annoNum);
					m_LowerMarkersAnnotation = newLowerMarkersAnnotation;
				}
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
	}
	
	public CAnnotation getUpperMarkersAnnotation() {
		return m_UpperMarkersAnnotation;
	}

	public CAnnotation getLowerMarkersAnnotation() {
		return m_LowerMarkersAnnotation;
	}

	/*
	 * Returns the upper and lower sets of center points in mm.
	 */
	public ArrayList<Point3d> getUpperTrackingCenterPointsInMM() {
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		if (m_trackingCenterPointsInVox != null) {
			for (TrackingBall ball: m_trackingCenterPointsInVox) {
				if (ball.getPosition() == 59)
					points.add(ball.getMMPoint());
			}
		}
		
		return points;
	}
	
	public ArrayList<Point3d> getLowerTrackingCenterPointsInMM() {
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		if (m_trackingCenterPointsInVox != null) {
			for (TrackingBall ball: m_trackingCenterPointsInVox) {
				if (ball.getPosition() == 60)
					points.add(ball.getMMPoint());
			}
		}
		
		return points;
	}

	/**
	 * Returns null when the lower set is hidden. Otherwise it wraps the voxel centres of the
	 * position 60 balls with the current lower colour.
	 */
	public Markers2D getLowerTrackingCenterPointsInVoxels() {
		if (!lowerVisible_)
			return null;
		
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		if (m_trackingCenterPointsInVox != null) {
			for (TrackingBall ball: m_trackingCenterPointsInVox) {
				if (ball.getPosition() == 60)
					points.add(ball.getVoxelPoint());
			}
		}
		
		Markers2D markers = new Markers2D(points, currentLowerColor_, true);
		return markers;
	}
	
	public Markers2D getUpperTrackingCenterPointsInVoxels() {
		if (!upperVisible_)
			return null;
		
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		if (m_trackingCenterPointsInVox != null) {
			for (TrackingBall ball: m_trackingCenterPointsInVox) {
				if (ball.getPosition() == 59)
					points.add(ball.getVoxelPoint());
			}
		}
		
		Markers2D markers = new Markers2D(points, currentUpperColor_, true);
		return markers;
	}
	
	/**
	 * ALLOW_DETACH is set so detachParent can later remove the branch from a live scene. Each
	 * point gets its own translated TransformGroup holding a sphere of radius 5.9 in the same mm
	 * units as the points, each with its own appearance object.
	 */
	private RxBranchGroup createMarkerBranch(ArrayList<Point3d> points, Color color) {
		RxBranchGroup bg = new RxBranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		
		for (int i = 0; i < points.size(); i++) {
			RxLogWriter.LOG.debug("Creating a point in scene at: " + points.get(i));
			TransformGroup tg = new TransformGroup();
			Transform3D t = new Transform3D();
			Vector3f v = new Vector3f(points.get(i));
			t.setTranslation(v);
			tg.setTransform(t);
			
			Sphere sphere = new Sphere(5.9f);
			Appearance a = createMarkerAppearance(color);
			sphere.setAppearance(a);
			
			tg.addChild(sphere);
			bg.addChild(tg);
		}
		return bg;
	}
	
	/**
	 * The same colour is used for diffuse and specular, with a low shininess value.
	 */
	private Appearance createMarkerAppearance(Color color) {
		Appearance a = new Appearance();
		Color3f color3f = new Color3f(color);

		Material material = new Material();
		material.setDiffuseColor(color3f);
		material.setSpecularColor(color3f);
		material.setShininess(0.5f);

		a.setMaterial(material);
		return a;
	}

	/*
	 * Sets the marker color for the marker set whose annotation has the given identifier id.
	 */
	public boolean setMarkerColor(int id, Color color) {
		boolean needToUpdate = false;
		if (m_UpperMarkersAnnotation != null && m_UpperMarkersAnnotation.getIdentifierId() == id) {
			currentUpperColor_ = color;
			m_UpperMarkersAnnotation.setColor(currentUpperColor_);
			ArrayList<Point3d> upperJawSphereCenterPointsInMM = getUpperTrackingCenterPointsInMM();
			updateUpperMarkerBranch(upperJawSphereCenterPointsInMM);
			needToUpdate = true;
		}
		if (m_LowerMarkersAnnotation != null && m_LowerMarkersAnnotation.getIdentifierId() == id) {
			currentLowerColor_ = color;
			m_LowerMarkersAnnotation.setColor(currentLowerColor_);
			ArrayList<Point3d> lowerJawSphereCenterPointsInMM = getLowerTrackingCenterPointsInMM();
			updateLowerMarkerBranch(lowerJawSphereCenterPointsInMM);
			needToUpdate = true;
		}
		
		return needToUpdate;
	}
	
	/**
	 * An id of 0 matches both sets, so it changes the visibility of all markers at once. Unlike
	 * setMarkerColor, the existing branches are updated in place and not rebuilt.
	 */
	public boolean setMarkerVisible(int id, boolean visible) {
		boolean markersChanged = false;
		if (m_UpperMarkersAnnotation != null && (m_UpperMarkersAnnotation.getIdentifierId() == id || id == 0)) {
			upperVisible_ = visible;
			m_UpperMarkersAnnotation.setVisible(upperVisible_);
			if (m_UpperMarkerBranch != null)
				m_UpperMarkerBranch.setVisible(upperVisible_);
			markersChanged = true;
		}
		if (m_LowerMarkersAnnotation != null && (m_LowerMarkersAnnotation.getIdentifierId() == id || id == 0)) {
			lowerVisible_ = visible;
			m_LowerMarkersAnnotation.setVisible(lowerVisible_);
			if (m_LowerMarkerBranch != null)
				m_LowerMarkerBranch.setVisible(lowerVisible_);
			markersChanged = true;
		}

		return markersChanged;
	}
	
	/*
	 * Sorts the trackingCenterPoints into two arrays based on z value and then x value. So the first array will be the upper 
	 * five points and the second array will be the lower five points.
	 */
	private void sortSphereCenterPoints(ArrayList<Point3d> upper, ArrayList<Point3d> lower) throws Exception {
		if (m_trackingCenterPointsInVox.size() < 10)
			throw new Exception("Cannot sort when less than 10 center points!");
			
		Comparator<Point3d> compareZ = new Comparator<Point3d>() {
			@Override
			public int compare(Point3d a, Point3d b) {
				if (a.z < b.z)
					return -1;
				else if (a.z > b.z)
					return 1;
				else
					return 0;
			}
		};
		
		Comparator<Point3d> compareX = new Comparator<Point3d>() {
			@Override
			public int compare(Point3d a, Point3d b) {
				if (a.x < b.x)
					return -1;
				else if (a.x > b.x)
					return 1;
				else
					return 0;
			}
		};

		//Get the array of voxel markers
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		for (TrackingBall ball: m_trackingCenterPointsInVox) 
			points.add(ball.getVoxelPoint());

		//Sort it according to Z to get upper and lower jaw balls separated.
		Collections.sort(points, compareZ);
		for (int i = 0; i < 5; i++) {
			upper.add(points.get(i));
			lower.add(points.get(i + 5));
		}

		//Sort them according to X.
		Collections.sort(upper, compareX); 
		Collections.sort(lower, compareX);
		
		m_trackingCenterPointsInVox = new ArrayList<TrackingBall>();
		for (Point3d p: upper) 
			m_trackingCenterPointsInVox.add(new TrackingBall(p, 59, true));
		for (Point3d p: lower) 
			m_trackingCenterPointsInVox.add(new TrackingBall(p, 60, true));
	}

	public int getMarkerPointCount() {
		return m_trackingCenterPointsInVox.size();
	}
	
	/**
	 * Lazily rebuilds both branches when this one is missing. The result is still null if the set
	 * has no balls.
	 */
	public RxBranchGroup getUpperMarkerBranch() {
		if (m_UpperMarkerBranch == null)
			updateMarkerBranches();
		return m_UpperMarkerBranch;
	}
	
	public RxBranchGroup getLowerMarkerBranch() {
		if (m_LowerMarkerBranch == null)
			updateMarkerBranches();
		return m_LowerMarkerBranch;
	}

	/**
	 * p is in voxels. Unless forceAdd is set, sphere fitting refines the point: it starts from p
	 * scaled to mm without the z mirroring, and its result is scaled back the same way. A fitting
	 * exception shows infoDialog and returns false, and a null fit returns false. The refined
	 * point then either moves the first existing ball within 10 mm or, if none is near, is added
	 * as a new ball. New balls start with position 59 until the ten-ball sort assigns their real
	 * set. Adding fails once ten balls exist. Annotations are not written here.
	 */
	public boolean addSphereCenterPoint(Point3d p, boolean forceAdd, FadingInfoDialog infoDialog) {
		final int max_number_of_spheres = 10;
		RxLogWriter.LOG.debug(p);
		Point3d accurateVoxelPoint = null;
		if (!forceAdd) {
			try {
				JawTrackingSphereFitting sf = new JawTrackingSphereFitting(m_ImageController.getData(),
																			m_ImageController.getSizeX(),
																			m_ImageController.getSizeY(), 
																			m_ImageController.getSizeZ(),
																			m_ImageController.getPixelSizeMM(), 
																			m_ImageController.getPixelSizeMM(), 
																			m_ImageController.getPixelSizeMM());
				double[] startPointInMM = new double[3];
				startPointInMM[0] = p.x * m_ImageController.getPixelSizeMM();
				startPointInMM[1] = p.y * m_ImageController.getPixelSizeMM();
				startPointInMM[2] = p.z * m_ImageController.getPixelSizeMM();
				
				double[] accuratePointInMM = sf.fitSphere(startPointInMM);
				if (accuratePointInMM != null) {
					accurateVoxelPoint = new Point3d();
					accurateVoxelPoint.x = accuratePointInMM[0] / m_ImageController.getPixelSizeMM();
					accurateVoxelPoint.y = accuratePointInMM[1] / m_ImageController.getPixelSizeMM();
					accurateVoxelPoint.z = accuratePointInMM[2] / m_ImageController.getPixelSizeMM();
				}
			} catch (Exception e) {
				infoDialog.setVisible(true);
				return false;
			}
		} else {
			accurateVoxelPoint = p;
		}
		
		if (accurateVoxelPoint == null)
			return false;
		
		// Converts 10 mm into voxels; for example, a pixel size of 0.2 mm gives a limit of 50
		// voxels.
		double proximityLimit = 10.0 / m_ImageController.getPixelSizeMM(); // Use a proximity limit of 10 mm
		boolean replaced = false;
		for (int i = 0; i < m_trackingCenterPointsInVox.size(); i++) {
			Point3d alreadyMarkedPoint = m_trackingCenterPointsInVox.get(i).getVoxelPoint();
			if (alreadyMarkedPoint.distance(accurateVoxelPoint) < proximityLimit) {
				m_trackingCenterPointsInVox.get(i).setPointInVoxels(accurateVoxelPoint);
				updateMarkerPoints(false);
				replaced = true;
				break;
			}
		}

		if (!replaced) {
			if (m_trackingCenterPointsInVox.size() >= max_number_of_spheres)
				return false;
			m_trackingCenterPointsInVox.add(new TrackingBall(accurateVoxelPoint, 59, true));
			updateMarkerPoints(false);
		}
		return true;
	}
	
	/**
	 * Removes only the first ball within 10 mm of the voxel point p, then rebuilds the branches.
	 * The annotations keep the old points until updateMarkerPoints(true) runs.
	 */
	public boolean deleteMarkerPoint(Point3d p) {
		double proximityLimit = 10.0 / m_ImageController.getPixelSizeMM(); // Use a proximity limit of 10 mm
		if (m_trackingCenterPointsInVox != null) {
			for (int i = 0; i < m_trackingCenterPointsInVox.size(); i++) {
				Point3d alreadyMarkedPoint = m_trackingCenterPointsInVox.get(i).getVoxelPoint();
				if (alreadyMarkedPoint.distance(p) < proximityLimit) {
					m_trackingCenterPointsInVox.remove(i);
					updateMarkerBranches();
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True only at exactly ten balls, the count updateMarkerPoints needs before it sorts.
	 */
	public boolean doIHaveEnoughBalls() {
		if (m_trackingCenterPointsInVox.size() == 10)
			return true;
		else
			return false;
	}
}
