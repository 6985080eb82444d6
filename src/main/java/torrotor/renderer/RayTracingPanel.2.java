/*
 * Holds the ray tracer's inputs as RayTracerData entries: a primary data set in m_Data, extra
 * volumes in m_RTData and bone segments in m_SegmentData, each entry with its own pseudo-color
 * tables and image-plane transforms. Callers add or remove volumes and segments, change
 * transforms, colors or crop, and each change only sets flags such as m_NeedToTrace,
 * m_NeedToUpdateJava3D and m_InitDone and asks for a repaint, so tracing happens later on the
 * paint path. A one-second Swing timer, built by whichever of addVolume or addSegment runs first,
 * switches off fast rendering and asks for a full trace. Adding volumes or segments, orienting
 * segments and cropping all read m_Data, so the primary data must exist first.
 */
package torrotor.renderer;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CBoneSegment;

/**
 * The panel where raytracing takes place.
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

	/** Main viewer of the application */
	CubeRenderer m_CubeRenderer;
	/** Ray tracer itself */
	private RayTracer m_RayTracer;
	/**
	 * Java3D panel that receives projection, clip distance and mask changes; most callers here
	 * skip it when it is null.
	 */
	private J3DPanelRT m_J3DPanel;
	/** True if contains Java3D */
	public boolean m_UseJ3DRendering = true;
	/** Input data for ray tracing */
	private RayTracerData m_Data = null;
	/**
	 * Extra volumes; removeVolume only ever takes out entries from index 1 on, and m_VolumeCount
	 * is changed together with this list.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	/**
	 * One entry per CBoneSegment, found later by comparing getCBoneSegment() with equals.
	 */
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();

	public boolean m_IsCephDialog = false;
	/** is superimpose view */
	public boolean m_IsSuperimpose = false;
	/** Using c-bone segments */
	public boolean m_UseCBoneSegments = false;

	/**
	 * Picks the colour reduction in updatePseudoLUT: 0 gives 1, .5 gives .95, 1 gives .9, and any
	 * other value gives .85.
	 */
	public double m_ShadingStrength = 1.;
	/**
	 * Flag that tells out that instead of normal rendering a small version is
	 * rendered (for fast grey preview)
	 */
	public boolean m_FastRendering = false;
	/**
	 * Internal status flag that shows if <code>tracerays</code> has to be run.
	 */
	public boolean m_NeedToTrace = false;
	/**
	 * Internal status flag that shows if <code>updateJava3D</code> has to be
	 * run.
	 */
	public boolean m_NeedToUpdateJava3D = true;
	/**
	 * Set whenever a volume or segment is added or removed.
	 */
	private boolean m_NeedToUpdateVOIShape = true;
	/** Whether need to update rulers or not. */
	public boolean m_NeedToUpdateRulers = false;
	/** Image plane initial position. */
	public Vector4d m_EYEinit;
	/** Point where image plane is looking at. */
	public Vector4d m_COI;
	/** Half of the distance between <code>m_EYEinit</code> and center of data. */
	protected double m_VolumeRay_2;
	/** Distance between volume center and raytrace data limit nearest to eye. */
	protected double m_Cutter = 0.;
	/** Value of <code>m_Cutter</code> at init. */
	protected double m_InitCutter = 0.;
	/** Image plane initial rotation and translation matrix. */
	protected Matrix4d m_ImagePlane;
	/** Maximum x, y, z-dimension in real units. */
	protected double m_MaxRealSize;
	/** Width of image plane in real units. */
	double m_ImgPlaneWidth = 110.;
	/** Height of image plane in real units. */
	double m_ImgPlaneHeight = 110.;
	/** Image buffer representing the render result */
	protected BufferedImage m_BufSTL;
	/**
	 * Current and previous render buffers; clearBuffers drops every one of them.
	 */
	protected BufferedImage m_BufImg;
	protected BufferedImage m_BufImgLight;
	protected BufferedImage m_BufImgDbl;
	protected BufferedImage m_LastBufSTL;
	protected BufferedImage m_LastBufImg;
	protected BufferedImage m_LastBufImgLight;
	protected BufferedImage m_LastBufImgDbl;
	/** Raytraced image buffer as int[] */
	public int[] image;
	/**
	 * Lit counterpart of image, also nulled by clearBuffers.
	 */
	public int[] imageLight;
	/** Number of segments. */
	protected int m_SegmentCount = 0;
	/** Number of volumes. */
	protected int m_VolumeCount = 0;
	/**
	 * False while a volume or segment is being set up, and set true again once the new data is
	 * ready to trace.
	 */
	private boolean m_InitDone = false;
	/** Projection, parallel (true) or perspective (false). */
	public boolean m_ParallelProjection = true;
	/**
	 * Dropped by clearBuffers after its clearData call.
	 */
	public MouseListenerRenderingSurgery m_SurgeryMouseListener;
	/** Mouse has been wheeled. */
	private boolean m_Wheeled = false;
	/** Timer to anti-alias image after wheel movement stops. */
	private Timer m_Timer;
	/** Using transparent mask. */
	private boolean m_ShowTransparent = true;
	/** Points for pseudocolor */
	public Point2D[] m_CurrentPseudoPoints;
	/** Colors for pseudocolor */
	public Color[] m_CurrentPseudoColors;
	/** Head orientation matrix. */
	private Matrix4d orientation_;

	public short[][] m_CleanData = null;

	/**
	 * Builds a RayTracerData for the given voxels, appends it to m_RTData with the primary data's
	 * thresholds, an optional transform and its own pseudo LUT, then marks the threshold and
	 * schedules a trace; returns null if marking fails.
	 */
	public RayTracerData addVolume(short[][] data, int voxelsX, int voxelsY, int voxelsZ,
			double realSizeX, double realSizeY, double realSizeZ, Point2D[] pseudoPoints,
			Color[] pseudoColors, Matrix4d tfx, int id) {

		// Removes a previously added extra volume first, so the new one is appended in its place.
		removeVolume(-1);
		RxLogWriter.LOG.debug("RayTracingPanel:addVolume()");

		m_UseCBoneSegments = false;
		m_InitDone = false;

		RayTracerData segmentData = new RayTracerData(false, id, this, data, voxelsX,
				voxelsY, voxelsZ, realSizeX, realSizeY, realSizeZ);

		// Copies the cut levels from the primary data so both volumes show the same range; m_Data
		// must be set.
		segmentData.m_Threshold = m_Data.m_Threshold;
		segmentData.m_Threshold2 = m_Data.m_Threshold2;
		segmentData.m_ThresholdColor = 0x00ffaaaa;
		segmentData.m_ThresholdTransparency = .5;
		segmentData.m_ThresholdFaint = false;
		segmentData.m_MarkedThreshold = 1250;
		segmentData.m_ImagePlaneTfx.setIdentity();

		// From here on m_VolumeCount - 1 is used as the index of the entry just added.
		m_RTData.add(segmentData);
		m_VolumeCount++;

		// A null tfx leaves the identity set above.
		if (tfx != null) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(tfx);
		}

		Lut.calculatePseudoLUT(m_RTData.get(m_VolumeCount - 1).m_PseudoLUT,
				pseudoPoints, pseudoColors);

		// On failure the method logs and returns null before m_NeedToTrace or m_InitDone are set.
		try {
			m_RTData.get(m_VolumeCount - 1).markThreshold();
		} catch (Exception e1) {
			RxLogWriter.LOG.debug(
					"RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e1);
			return null;
		}

		m_NeedToUpdateVOIShape = true;

		// Built only once and not started here; it repeats but stops itself on its first firing,
		// so each start gives one full-quality trace about one second later.
		if (m_Timer == null) {
			m_Timer = new Timer(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					m_Timer.stop();
					waitThreadsToFinish();
					m_FastRendering = false;
					m_NeedToTrace = true;
					m_Wheeled = false;

					int threshold = m_RTData.get(m_VolumeCount - 1).m_MarkedThreshold;
					// A zero marked threshold makes the last volume mark its threshold again.
					if (threshold == 0) {
						threshold = 1250;
						m_RTData.get(m_VolumeCount - 1).markThreshold();
					}

					// The trace itself runs from the paint path, because m_NeedToTrace was just
					// set.
					repaint();
				}
			});
		}

		m_NeedToTrace = true;
		m_InitDone = true;

		return segmentData;
	}

	/**
	 * Add a segment for raytracing
	 *
	 * @param segment
	 */
	public void addSegment(CBoneSegment segment) {
		RxLogWriter.LOG.debug("RayTracingPanel:addSegment()");

		m_InitDone = false;

		// Segment entries take their voxels from the CBoneSegment.
		RayTracerData segmentData = new RayTracerData(segment, this);

		segmentData.m_Threshold = m_Data.m_Threshold;
		segmentData.m_Threshold2 = m_Data.m_Threshold2;
		segmentData.m_ThresholdColor = 0x00ffaaaa;
		segmentData.m_ThresholdTransparency = .5;
		segmentData.m_ThresholdFaint = false;
		segmentData.m_MarkedThreshold = 1250;
		segmentData.m_ImagePlaneTfx.setIdentity();

		m_SegmentData.add(segmentData);
		m_SegmentCount++;

		Lut.calculatePseudoLUT(segmentData.m_PseudoLUT,
				segment.getSegmentPseudoPoints(),
				segment.getSegmentPseudoColors());

		// On failure it returns before the panel is registered as the segment's listener and
		// before the orientation is set.
		try {
			segmentData.markThreshold();
		} catch (Exception e1) {
			RxLogWriter.LOG.debug(
					"RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e1);
			return;
		}

		m_NeedToUpdateVOIShape = true;

		if (m_Timer == null) {
			// Built only if no timer exists yet, so its action refers to the segment data added at
			// that moment.
			m_Timer = new Timer(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					m_Timer.stop();
					waitThreadsToFinish();
					m_FastRendering = false;
					m_NeedToTrace = true;
					m_Wheeled = false;

					int threshold = segmentData.m_MarkedThreshold;
					if (threshold == 0) {
						threshold = 1250;
						segmentData.markThreshold();
					}

					repaint();
				}
			});
		}

		// Registers this panel for the segment's change notifications.
		segment.addListenerPanel(this);

		// Sets the segment's transforms and requests a trace.
		updateSegmentOrientation(segment, true);
	}

	/**
	 * Get data instance for a volume
	 * 
	 * @param volNum
	 *          number of a volume for which a data is asked, 0 for primary data
	 * @return RayTracerData or null if there is no such volume
	 */
	public RayTracerData getData(int volNum) {
		// Any volNum at or beyond the list size gives null.
		return (m_RTData.size() > volNum) ? m_RTData.get(volNum) : null;
	}

	/**
	 * Recolours the matching segment: selected gets a single-colour palette, otherwise the
	 * six-colour default; only the first match changes, and a trace is requested even when nothing
	 * matched.
	 */
	public void changeSegmentColor(CBoneSegment segment, boolean selected) {

		Color[] defaultPseudoColors = PseudoColors.getDefaultPseudoColors(6);

		for (RayTracerData data : m_SegmentData) {

			if (!data.getCBoneSegment().equals(segment))
				continue;

			Color[] pseudoColors = null;
			if (selected) {
				pseudoColors = PseudoColors.getDefaultPseudoColors(1);
			} else {
				pseudoColors = defaultPseudoColors;
			}
			Lut.calculatePseudoLUT(data.m_PseudoLUT, segment.getSegmentPseudoPoints(),
					pseudoColors);
			break;
		}

		traceAndPaintAfterSegmentUpdate();

	}

	/**
	 * Children are updated first with traceAndPaint false, so at most one trace follows after the
	 * whole subtree has its transforms; null children are skipped.
	 */
	public void updateSegmentOrientationRecursively(CBoneSegment segment,
			boolean traceAndPaint) {

		if (segment.hasSegmentChilds()) {
			for (CBoneSegment childSegment : segment.getChildSegments(true)) {
				if (childSegment != null)
					updateSegmentOrientationRecursively(childSegment, false);
			}
		}
		updateSegmentOrientation(segment, traceAndPaint);
	}

	public void updateSegmentOrientation(CBoneSegment segment,
			boolean traceAndPaint) {

		for (RayTracerData data : m_SegmentData) {
			if (!data.getCBoneSegment().equals(segment))
				continue;

			final Matrix4d centerMat = new Matrix4d();
			centerMat.setIdentity();
			// Translation by the primary data's limits; sandwiching a transform between it and its
			// inverse changes the pivot of rotations, while a pure translation passes through
			// unchanged.
			centerMat.setTranslation(
					new Vector3d(m_Data.m_XLimit, m_Data.m_YLimit, m_Data.m_ZLimit));

			Matrix4d centerMatInv = new Matrix4d(centerMat);
			centerMatInv.invert();

			final Matrix4d segmentOffset = segment.segmentOffsetFromRootCenterToChildCenter();
			// Traced step by step, this yields centerInv·(segmentTransform·offset)⁻¹·center, since
			// mul(a, b) stores a·b.
			final Matrix4d imagePlaneMat = new Matrix4d(segment.getSegmentTransform());
			imagePlaneMat.mul(segmentOffset);
			imagePlaneMat.invert();
			imagePlaneMat.mul(centerMat);
			imagePlaneMat.mul(centerMatInv, imagePlaneMat);

			// centerInv·segmentTransform·center; unlike the image plane it has no offset and is
			// not inverted.
			final Matrix4d hitBufferToWorld = new Matrix4d(segment.getSegmentTransform());
			hitBufferToWorld.mul(centerMat);
			hitBufferToWorld.mul(centerMatInv, hitBufferToWorld);

			data.m_ImagePlaneTfx.set(imagePlaneMat);
			data.m_HitBufferToWorld.set(hitBufferToWorld);

			break;
		}
		// Pass false to batch several segment updates before one trace.
		if (traceAndPaint)
			traceAndPaintAfterSegmentUpdate();
	}

	/**
	 * Marks tracing and the Java3D scene as needed and declares data ready before repainting.
	 */
	public void traceAndPaintAfterSegmentUpdate() {
		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		m_InitDone = true;
		repaint();
	}

	/**
	 * Acts only when an extra volume exists and tfx is not null, and writes to the last volume.
	 */
	public void setCompareTransform(Matrix4d tfx) {
		if ((m_RTData.size() > 1) && (tfx != null)) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(tfx);
			m_NeedToTrace = true;
			m_InitDone = true;
			repaint();
		}
	}

	public void setHeadOrientationMatrices(Matrix4d orientation,
			Matrix4d imagePlaneMat,
			Matrix4d hitBufferToWorld) {

		// The image plane is set only when an extra volume exists and imagePlaneMat is not null.
		if ((m_RTData.size() > 1) && (imagePlaneMat != null)) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(imagePlaneMat);
			m_RTData.get(m_VolumeCount - 1).m_HitBufferToWorld.set(hitBufferToWorld);
		}
		// Kept by reference; null is replaced by a new identity matrix.
		orientation_ = orientation;
		if (orientation_ == null) {
			orientation_ = new Matrix4d();
			orientation_.setIdentity();

		}

	}

	public void removeVolume(int id) {
		// Both -1 and 1 are mapped to RayTracerData.m_CImageId when an extra volume exists.
		if ((id == -1) || (id == 1)) {
			if (m_RTData.size() > 1) {
				RayTracerData data = m_RTData.get(1);
				id = RayTracerData.m_CImageId;
			}
		}
		RxLogWriter.LOG.debug("RayTracingPanel:removeVolume()");

		// Starts at 1, so index 0 is never removed here.
		for (int i = 1; i < m_RTData.size(); i++) {

			RayTracerData data = m_RTData.get(i);
			if (id == RayTracerData.m_CImageId) {
				m_InitDone = false;
				m_RTData.get(i).clearDataBuffers();
				m_RTData.remove(i);
				m_VolumeCount--;
				m_NeedToUpdateVOIShape = true;
				m_NeedToTrace = true;
				m_InitDone = true;
				repaint();

			}
		}

	}

	public void setVolumeVisibility(int vol, boolean isVisible, boolean repaint) {

		// An out-of-range vol is ignored, but a trace is still requested.
		if (m_RTData.size() > vol) {
			m_RTData.get(vol).m_IsVisible = isVisible;
		}

		m_NeedToTrace = true;
		if (repaint)
			repaint();

	}

	/**
	 * Clear buffers as a preparation for Garbage Collection so that memory is
	 * available.
	 */
	public void clearBuffers() {
		// Empties the volume and segment lists and the primary data so their buffers can be
		// reclaimed; m_RayTracer must exist.
		m_RTData.clear();
		if (m_Data != null)
			m_Data.clearDataBuffers();
		m_Data = null;
		m_SegmentData.clear();
		m_SegmentCount = 0;

		m_RayTracer.clearRayTracerBuffers();

		m_BufSTL = null;
		m_BufImg = null;
		m_BufImgLight = null;
		m_BufImgDbl = null;
		m_LastBufSTL = null;
		m_LastBufImg = null;
		m_LastBufImgLight = null;
		m_LastBufImgDbl = null;
		image = null;
		imageLight = null;
		m_CleanData = null;

		clearDrawBuffers();

		if (m_SurgeryMouseListener != null) {
			m_SurgeryMouseListener.clearData();
			m_SurgeryMouseListener = null;
		}
	}

	public CubeRenderer getCubeRenderer() {
		return m_CubeRenderer;
	}

	public J3DPanelRT get3DPanel() {
		if (m_J3DPanel != null) {
			return m_J3DPanel;
		}
		return null;
	}

	/**
	 * Set true if isCephDialog, else false.
	 *
	 * @param value
	 *          True if isCephDialog, else false.
	 */
	public void setIsCephDialog(boolean value) {
		m_IsCephDialog = value;
	}

	/**
	 * Set <code>true</code> if need to update rulers, else <code>false</code>.
	 *
	 * @param value
	 *          True if need to update rulers, else false.
	 */
	public void setUpdateRulers(boolean value) {
		m_NeedToUpdateRulers = value;
		m_NeedToUpdateJava3D = true;
		repaint();
	}

	/**
	 * Use transparent mask.
	 *
	 * @param value
	 *          True if use transparent mask, else false.
	 */
	public void setShowTransparent(boolean value) {
		// Rebuilding the mask shape makes the Java3D view take up the new flag; m_J3DPanel must
		// exist here.
		this.m_ShowTransparent = value;
		m_J3DPanel.resetMaskShape();
	}

	/**
	 * Set <code>true</code> if need to update Java3D.
	 *
	 * @param value
	 *          True if need to update Java3D, else false.
	 */
	public void setUpdateJava3D(boolean value) {
		m_NeedToUpdateJava3D = value;
	}

	@Override
	public Point getToolTipLocation(MouseEvent me) {
		// Tooltips appear at the panel's bottom-left corner.
		return new Point(0, getHeight());
	}

	/**
	 * Update pseudo LUT of the volume with the given id, or of the first segment
	 * when c-bone segments are used.
	 *
	 * @param id
	 *          Number of the volume.
	 * @param pseudoPoints
	 *          Points confining ranges of pseudo colors as x, y where the x-range
	 *          of one color ends and the y-range of the next color begins.
	 * @param pseudoColors
	 *          Colors for points.
	 */
	public void updatePseudoLUT(int id,
			Point2D[] pseudoPoints, Color[] pseudoColors) {

		RayTracerData data = null;
		// With c-bone segments in use the id is ignored and the first segment's tables change.
		if (m_UseCBoneSegments && (m_SegmentData != null) && (m_SegmentData.size() > 0)) {
			data = m_SegmentData.get(0);

		} else if (id < m_RTData.size()) {
			data = m_RTData.get(id);
		}

		if (data != null) {
			m_CurrentPseudoPoints = pseudoPoints;
			m_CurrentPseudoColors = pseudoColors;

			if (data.m_PseudoLUT != null) {
				Lut.calculatePseudoLUT(data.m_PseudoLUT, pseudoPoints, pseudoColors);
			}
			if (data.m_PseudoLUT4096 != null) {
				Lut.calculatePseudoLUT4096(data.m_PseudoLUT4096, pseudoPoints,
						pseudoColors);

				// Darkens the 4096-entry table by the shading strength; for example red 200 with
				// strength 1 becomes 200 × .9 = 180. The comparisons are exact, so a strength such
				// as .75 falls back to .85.
				double reduce = .85;
				if (m_ShadingStrength == 0.) {
					reduce = 1.;
				}
				if (m_ShadingStrength == .5) {
					reduce = .95;
				}
				if (m_ShadingStrength == 1.) {
					reduce = .9;
				}

				int rgbi;
				for (int i = 0; i < 4096; i++) {
					rgbi = data.m_PseudoLUT4096[i];
					// Splits the packed 0xRRGGBB value into its three 0–255 channels.
					int r = (rgbi & 0xff0000) >> 16;
					int g = (rgbi & 0xff00) >> 8;
					int b = (rgbi & 0xff);

					data.m_PseudoLUT4096r[i] = r * reduce;
					data.m_PseudoLUT4096g[i] = g * reduce;
					data.m_PseudoLUT4096b[i] = b * reduce;
				}
				if (m_IsSuperimpose) {
					// Share the color tables with the other volumes
					for (int vol = 1; vol < m_VolumeCount; vol++) {
						RayTracerData data2 = m_RTData.get(vol);
						data2.m_PseudoLUT4096r = data.m_PseudoLUT4096r;
						data2.m_PseudoLUT4096g = data.m_PseudoLUT4096g;
						data2.m_PseudoLUT4096b = data.m_PseudoLUT4096b;
					}
				}
			}
		}
	}

	public void updateJava3D() {

		m_NeedToUpdateJava3D = true;
	}

	/** @return crop limits of the primary data */
	public int[] getCrop() {
		// Needs m_Data to be set.
		return m_Data.getCrop();
	}

	/**
	 * Set crop size.
	 *
	 * @param minX
	 *          Minimum x value to set.
	 * @param maxX
	 *          Maximum x value to set.
	 * @param minY
	 *          Minimum y value to set.
	 * @param maxY
	 *          Maximum y value to set.
	 * @param minZ
	 *          Minimum z value to set.
	 * @param maxZ
	 *          Maximum z value to set.
	 * @return True if did set crop size, else false.
	 */
	public boolean setCrop(int minX, int maxX, int minY, int maxY, int minZ,
			int maxZ) {
		// Cropping is refused in superimpose view.
		if (m_IsSuperimpose) {
			return false;
		}

		if (m_Data != null && m_Data.setCrop(minX, maxX, minY, maxY, minZ, maxZ)) {
			// Moves the point of interest to the centre of the new limits, e.g. x limits 10 and 90
			// give x = 50.
			m_COI.x = (m_Data.m_XLimitMin + m_Data.m_XLimitMax) / 2.;
			m_COI.y = (m_Data.m_YLimitMin + m_Data.m_YLimitMax) / 2.;
			m_COI.z = (m_Data.m_ZLimitMin + m_Data.m_ZLimitMax) / 2.;
			return true;
		}
		return false;
	}

	/**
	 * Set image plane to the initial position and init <code>m_Cutter</code>.
	 */
	private void initPositions() {
		// Reuses the existing objects where present and resets them, so repeated initialisation
		// does not allocate new vectors.
		if (m_COI == null) {
			m_COI = new Vector4d();
		}

		if (m_EYEinit == null) {
			m_EYEinit = new Vector4d();
		} else {
			m_EYEinit.set(0., 0., 0., 0.);
		}
		if (m_ImagePlane == null) {
			m_ImagePlane = new Matrix4d();
		}
		m_ImagePlane.setIdentity();
		// w = 1 marks a point rather than a direction.
		m_COI.set(0., 0., 0., 1.);
		m_MaxRealSize = Math.max(m_Data.m_RealSizeX,
				Math.max(m_Data.m_RealSizeY, m_Data.m_RealSizeZ));
		// Set initial image plane width
		m_ImgPlaneWidth = m_Data.m_RealSizeX;
		m_ImgPlaneHeight = m_Data.m_RealSizeY;

		// Without a CubeRenderer the view starts parallel.
		showPerspective(m_CubeRenderer != null ?
				m_CubeRenderer.perspectiveAttr.getValue() : false, true);

	}

	/**
	 * Show perspective or not.
	 *
	 * @param showPerspective
	 *          Show perspective iff true.
	 */
	public void showPerspective(boolean showPerspective) {
		showPerspective(showPerspective, false);
	}

	/**
	 * Show perspective or not.
	 *
	 * @param showPerspective
	 *          Show perspective iff true.
	 * @param init
	 *          Is initialization.
	 */
	public void showPerspective(boolean showPerspective, boolean init) {

		// Eye and image plane take the same positions in both modes (x = 600 and x = 300); only
		// the plane's size changes.
		if (showPerspective) {
			m_EYEinit.set(600., 0., 0., 1.);
			m_ImagePlane.setColumn(3, 300., 0., 0., 1.);

			// Halves the plane only at init or when leaving parallel mode, so repeated perspective
			// calls do not keep shrinking it; 110 becomes 55 and returns to 110 when parallel mode
			// comes back.
			if (init || m_ParallelProjection) {
				m_ImgPlaneWidth /= 2.;
				m_ImgPlaneHeight /= 2.;
			}
		} else {
			m_EYEinit.set(600., 0., 0., 1.);
			m_ImagePlane.setColumn(3, 300., 0., 0., 1.);
			if (!m_ParallelProjection) {
				m_ImgPlaneWidth *= 2.;
				m_ImgPlaneHeight *= 2.;
			}
		}

		// With m_VolumeRay_2 of 100 the cutter is 100 − 600 = −500, so the Java3D front clip is
		// set to 499.9.
		m_Cutter = m_VolumeRay_2 - m_EYEinit.x;
		m_InitCutter = m_Cutter;

		if (m_UseJ3DRendering && (m_J3DPanel != null)) {
			m_J3DPanel.setProjection(!showPerspective);
			// Any cutter at or above −1 keeps the front clip at 1.
			if (m_Cutter >= -1.) {
				m_J3DPanel.setFrontClipDistance(1.);
			} else {
				m_J3DPanel.setFrontClipDistance((-m_Cutter) - .1);
			}
		}

		// Updated last because the size checks above read the previous mode.
		m_ParallelProjection = !showPerspective;
	}

	/**
	 * Show VBox or not.
	 *
	 * @param showVBox
	 *          Show VBox iff true.
	 */
	public void setShowVBox(boolean showVBox) {
		if (m_J3DPanel != null) {
			m_J3DPanel.setShowVBox(showVBox);
		}
	}

	/**
	 * Show profile or not.
	 *
	 * @param showProfile
	 *          Show profile iff true.
	 */
	public void setShowProfile(boolean showProfile) {
		if (m_J3DPanel != null) {
			m_J3DPanel.setShowProfile(showProfile);
		}
	}

	/**
	 * Enable and disable visual smoothing, with repaint.
	 *
	 * @param on
	 *          Enable visual smoothing iff true.
	 */
	public void setSmoothing(boolean on) {
		// Smoothing changes made through this form always repaint.
		setSmoothing(on, true);
	}

}
