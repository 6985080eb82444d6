/*
 * Turns a Java 3D canvas into an orbit camera that circles a center of interest (COI) at a set
 * pan, tilt and eye distance, with perspective or parallel projection. The camera settings live in
 * fields. updateView is the one place that turns them into a camera-in-world transform and pushes
 * it, along with projection, screen scale, clip distances and light position, into the View and
 * view platform transform group. setUniverse must run before any updateView, because updateView
 * and createPickRay use the stored View and group without null checks. Mouse drags and the wheel
 * change the fields and then call updateView. Resize and show events reallocate the overlay
 * images, and registered listeners get mode-change events.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.pickfast.PickTool;

import java.awt.GraphicsConfiguration;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.media.j3d.Background;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Locale;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.PointLight;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.surgery.SurgeryCanvas3D;
import torrotor.tools.RotationTool3D;

import ralradex.tools.RxLogWriter;

/**
 * The canvas registers itself as its own mouse, wheel and component listener, so subclasses change
 * the interaction by overriding these handlers.
 */
public class RxCanvas3D extends Canvas3D implements MouseListener, MouseMotionListener, MouseWheelListener,
		ComponentListener {
	/**
	 * Static and filled by the first canvas constructed, so later canvases keep that first
	 * screen's physical size. The values are read before any parallel-projection setup in
	 * updateView rewrites the Screen3D dimensions.
	 */
	private static Double m_actualScreen3DPhysicalHeight = null;
	private static Double m_actualScreen3DPhysicalWidth = null;
	private PointLight m_PointLight;
	private javax.media.j3d.View m_View;
	private javax.media.j3d.TransformGroup m_VpTG;

	// For Camera Reset INIT Parameters
	protected double INIT_PAN = 0.0;
	protected double INIT_TILT = 0.0;
	protected double INIT_X = 0.0;
	protected double INIT_Y = 0.0;
	protected double INIT_Z = 0.0;
	protected double INIT_EYE_POS = 600.0;
	// **** End Initial parameters Reset Camera ****
	// Function/control of the Camera
	protected double m_Pan = INIT_PAN;
	protected double m_Tilt = INIT_TILT;
	protected double m_X = INIT_X;
	protected double m_Y = INIT_Y;
	protected double m_Z = INIT_Z; // Center of Interest (COI)
	protected double m_EyePos = INIT_EYE_POS;
	protected double m_FOV = 60.0;
	protected double m_Scale = 1.0;
	protected double m_Zoom = 0.6;
	/**
	 * In parallel mode this is world units per pixel. updateView's one-time setup sets the
	 * physical screen width to it times the pixel width.
	 */
	protected double m_PixelSize = m_Zoom;

	// Working transforms
	protected Vector3d m_COIVector = new Vector3d();
	protected Transform3D m_COI = new Transform3D(); // Center of Interest
	protected Transform3D m_TfxPan = new Transform3D();
	protected Transform3D m_TfxTilt = new Transform3D();
	protected Transform3D m_TfxZ = new Transform3D();
	protected Transform3D m_TfxTemp = new Transform3D();
	protected Transform3D m_ViewTransform = new Transform3D();

	protected boolean m_Dragged = false;

	public enum ClickedROIControl {
		NONE, BASE, UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT
	}

	public enum ROIType {
		NONE, RECTANGLE, GENERAL_PATH,
		PAINTBRUSH, TRIM_PAINTBRUSH
	}

	// mode of user interaction
	public enum GUIMode {
		VIEW, MOVE, SELECT_MEASUREMENT, MEASURE, ROI, PRECISION_CUT, ADD_SCREW, CUTTING_PLANE_SELECTION_MODE,
	}

	// Orthogonal or perspective projection
	public enum ProjectionMode {
		PERSPECTIVE, PARALLEL
	}

	protected GUIMode m_GUIMode = GUIMode.VIEW;
	protected boolean m_ParallelProjectionInitDone = false;
	protected ProjectionMode m_ProjectionMode = ProjectionMode.PERSPECTIVE;

	protected com.sun.j3d.utils.pickfast.PickCanvas m_PickCanvas;

	/**
	 * Volatile because allocateOverlayAndRasterImages swaps in new images on resize while other
	 * threads may still read the old references.
	 */
	protected volatile java.awt.image.BufferedImage m_OverlayBufferedImage = null;
	protected volatile java.awt.image.BufferedImage m_PaintBrushOverlayImage = null;
	protected volatile java.awt.Graphics2D m_OverlayG2D = null;
	protected java.awt.image.BufferedImage m_Snapshot;
	protected double m_ScaleFor2DSnapshot = 1.0;	
	protected static final java.awt.Cursor HAND_CURSOR = new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR);

	private javax.swing.event.EventListenerList m_EventListeners = new javax.swing.event.EventListenerList();

	// current state of manipulation of the tool
	protected double m_RotationAngle = 0.0;
	protected double m_TranslationLength = 0.0;
	protected RotationTool3D.PickedAxis m_AxisDragDirection = RotationTool3D.PickedAxis.NONE;
	protected boolean m_ArcClicked = false;
	protected boolean m_AxisClicked = false;
	// the Control part
	protected final java.awt.Point m_Anchor = new java.awt.Point(-1, -1); // x, y of last mouse point for movement
	private int m_oldWidth;
	private int m_oldHeight;

	// Region of Interest ROIControl part
	protected javax.swing.Action m_TrimAction;
	protected javax.swing.Action m_ROIAction;
	// ********* Paintbrush ROI selection
	protected java.util.LinkedList<Ellipse2D> m_PBPoints = new java.util.LinkedList<Ellipse2D>(); // paint brush strokes
	protected Ellipse2D m_ROIEllipse;
	protected int m_PBSize = 40;
	protected java.awt.Point m_PBPoint = new java.awt.Point();

	// ****** Rectangle/polygon ROI selection part *********
	protected ClickedROIControl m_ClickedROIControl;
	protected int m_ControlBoxSide = 7;
	protected ROIType m_ROIType = ROIType.NONE;
	protected final java.awt.Point m_ROIAnchor = new java.awt.Point(-1, -1); // x, y of ROI rectangle ROIControl
	// GP Points
	protected java.util.LinkedList<java.awt.Point> m_GP_ROI_Points = new java.util.LinkedList<java.awt.Point>();
	protected boolean m_GP_ROI_finished = false;
	// *** THE ACTUAL ROI SHAPE ***
	protected volatile Shape m_ROI = new GeneralPath(GeneralPath.WIND_NON_ZERO); // No ROI at startup
	protected Rectangle2D m_CacheROI = new Rectangle2D.Double();

	// Clip part
	private double m_BackClipDistance = 3000.0;
	private double m_FrontClipDistance = 1.0;

	protected boolean m_GenerateSnapshot = false;

	/**
	 * The static physical screen size is captured only while it is still null, so only the first
	 * canvas built fills it.
	 */
	public RxCanvas3D(final GraphicsConfiguration gc) {
		super(gc);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addMouseWheelListener(this);
		this.addComponentListener(this);
		if (m_actualScreen3DPhysicalWidth == null)
			m_actualScreen3DPhysicalWidth = getScreen3D().getPhysicalScreenWidth(); 
		if (m_actualScreen3DPhysicalHeight == null)
			m_actualScreen3DPhysicalHeight = getScreen3D().getPhysicalScreenHeight();
	}

	public static Double getActualScreen3DPhysicalWidth() {
		return m_actualScreen3DPhysicalWidth;
	}

	public static Double getActualScreen3DPhysicalHeight() {
		return m_actualScreen3DPhysicalHeight;
	}

	/**
	 * Initialization for camera navigation
	 * 
	 * @param vpTG view platform transform group
	 */
	public void setUniverse(final PointLight light, final Background bg, final javax.media.j3d.View view,
			final Locale universeLocale, final TransformGroup vpTG) {
		// Stores the View, light and view platform group that updateView later dereferences.
		// Perspective mode applies the field of view now; parallel mode sets the projection policy
		// and explicit screen scale.
		m_View = view;
		m_PointLight = light;
		if (m_ProjectionMode == ProjectionMode.PARALLEL) {
			m_View.setProjectionPolicy(View.PARALLEL_PROJECTION);
			m_View.setScreenScalePolicy(View.SCALE_EXPLICIT);
			m_View.setScreenScale(m_Scale);
		} else
			m_View.setFieldOfView(Math.toRadians(m_FOV));
		m_View.setMinimumFrameCycleTime(10);

		m_VpTG = vpTG;

		// The pick canvas uses exact geometry picking with zero tolerance and reports the picked
		// node and the closest intersection point.
		m_PickCanvas = new PickCanvas(this, universeLocale);
		m_PickCanvas.setTolerance(0.0f);
		m_PickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		m_PickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT);
	}

	public void setGUIMode(final GUIMode mode) {
		m_GUIMode = mode;
	}

	public GUIMode getGUIMode() {
		return m_GUIMode;
	}

	public ROIType getROIType() {
		return m_ROIType;
	}

	public java.util.LinkedList<Ellipse2D> getPaintBrushPoints() {
		return m_PBPoints;
	}

	public Shape getROI() {
		return m_ROI;
	}

	public void setTrimAction(final javax.swing.Action trimAction) {
		m_TrimAction = trimAction;
	}

	public void setROIAction(final javax.swing.Action roiAction) {
		m_ROIAction = roiAction;
	}
	
	
	public void setGenerateSnapshot(final boolean value)
	{
		this.m_GenerateSnapshot = value;
	}

	/**
	 * Maps a 3D point to a 2D point in pixel coordinates
	 * 
	 * @param point3d the geometry data in virtual world space
	 * @param point2d 2D point for result
	 * @return the 2d point
	 */
	public Point2d get3DPointTo2DPoint(final Point3d point3d,
			final Point2d point2d) {
		// 2D projection of below point3d
		final Transform3D tempTfx = new Transform3D();
		// Copies the point so the caller's value is left unchanged, unlike map3DPointToImagePlate,
		// which transforms its argument in place.
		final Point3d tempPoint3d = new Point3d(point3d);

		// transform point from vworld coords to image plate coords
		this.getVworldToImagePlate(tempTfx);
		tempTfx.transform(tempPoint3d);

		// transform it to pixel coords
		this.getPixelLocationFromImagePlate(tempPoint3d, point2d);
		return point2d;
	}

	public javax.vecmath.Point3d map3DPointToImagePlate(final javax.vecmath.Point3d point3d) {
		final Transform3D tempTfx = new Transform3D();
		// transform vworld coordinates to image plate coordinates
		this.getVworldToImagePlate(tempTfx);
		tempTfx.transform(point3d);
		return point3d;
	}

	/**
	 * Returns the view transform: cameraInWorld = COI * pan * tilt * eye
	 * distance
	 */
	public Transform3D getCameraInWorldTfx() {
		// Builds COI * pan * tilt * eye offset. Example: with the COI at the origin, pan 0, tilt
		// 90 and eye distance 600, rotX(-90°) turns (0,0,600) into (0,600,0), so the camera sits
		// 600 units along +Y and looks back at the COI.
		m_COI.setTranslation(new Vector3d(m_X, m_Y, m_Z));
		// rotZ and rotX reset the whole matrix. setTranslation changes only the translation, so
		// m_COI and m_TfxZ keep identity rotation.
		m_TfxPan.rotZ(Math.toRadians(m_Pan));
		m_TfxTilt.rotX(Math.toRadians(-m_Tilt));
		m_TfxZ.setTranslation(new Vector3d(0.0, 0.0, m_EyePos));
		// the tilt is applied around X with inverted sign

		m_TfxTemp.mul(m_COI, m_TfxPan);
		m_TfxTemp.mul(m_TfxTemp, m_TfxTilt);
		m_ViewTransform.mul(m_TfxTemp, m_TfxZ);
		return m_ViewTransform;
	}

	public Vector3f getViewingDirection() {
		final Transform3D mvpTfx = this.getCameraInWorldTfx(); // camera in world coordinates

		final Matrix4d cameraInWorld = new Matrix4d(); // camera in world camera
		mvpTfx.get(cameraInWorld);

		// The result is a unit vector from the eye toward the COI. If the eye distance is 0, the
		// two points coincide and the vector has zero length before normalizing.
		final Vector3f c = getCameraPosition(); // eye in world coords
		final Vector3f n = new Vector3f(new Vector3d(m_X, m_Y, m_Z)); // center of interest
		n.sub(c);
		n.normalize();

		return n;
	}

	public Vector3f getCameraPosition() {
		final Transform3D mvpTfx = this.getCameraInWorldTfx();
		final Matrix4d cameraInWorld = new Matrix4d(); // camera in world camera
		mvpTfx.get(cameraInWorld);

		// The translation column of camera-in-world is the eye position. The defaults (COI at
		// origin, distance 600) give (0,0,600).
		final Vector3f c = new Vector3f((float) cameraInWorld.m03, (float) cameraInWorld.m13, (float) cameraInWorld.m23);
		return c;
	}

	/**
	 * Only stored here and applied at the next updateView. Once a View exists, the getter returns
	 * the View's current value, so it does not show this one until then.
	 */
	public void setBackClipDistance(final double dist) {
		m_BackClipDistance = dist;
	}

	public double getBackClipDistance() {
		if (m_View != null)
			return m_View.getBackClipDistance();
		else
			return m_BackClipDistance;
	}

	public void setFrontClipDistance(final double dist) {
		m_FrontClipDistance = dist;
	}

	public double getFrontClipDistance() {
		if (m_View != null)
			return m_View.getFrontClipDistance();
		else
			return m_FrontClipDistance;
	}

	/**
	 * Transforms the light position according to the view transform
	 */
	public void updateLightPosition() {
		// fixed position in view coordinates
		final Point3f newPosition = new Point3f(0.f, 0.f, 1000.f);
		m_ViewTransform.transform(newPosition);
		m_PointLight.setPosition(newPosition);
	}

	/**
	 * Updates the view after navigation event
	 */
	public void updateView() {
		// Recomputes the camera and, if a light was given, moves it: SurgeryCanvas3D instances get
		// the offset light from updateLightPosition, and all others get a light placed at the eye.
		m_ViewTransform = getCameraInWorldTfx();

		if (m_PointLight != null) {
			if (this instanceof SurgeryCanvas3D)
				updateLightPosition();
			else {
				final Point3f camPos = new Point3f(0, 0, 0);
				m_ViewTransform.transform(camPos);
				m_PointLight.setPosition(camPos);
			}
		}

		if (m_ProjectionMode == ProjectionMode.PARALLEL) {
			// Parallel setup runs once per projection change. Example: zoom 0.6 on an
			// 800-pixel-wide canvas gives a physical width of 480, and the height is 480 times the
			// earlier physical height-to-width ratio.
			if (!m_ParallelProjectionInitDone) {
				m_PixelSize = m_Zoom;

				final Screen3D screen3D = getScreen3D();

				final double sw = screen3D.getPhysicalScreenWidth();
				final double sh = screen3D.getPhysicalScreenHeight();
				double aspectRatio = 1;
				if (sw > 0)
					aspectRatio = sh / sw;
				// If this runs before layout, the width is 0 and the physical screen width becomes
				// 0.
				final int width = (int) getSize().getWidth();

				screen3D.setPhysicalScreenWidth(m_PixelSize * width);
				screen3D.setPhysicalScreenHeight(m_PixelSize * width * aspectRatio);
				m_ParallelProjectionInitDone = true;
			}
			m_View.setProjectionPolicy(View.PARALLEL_PROJECTION);
		} else {
			m_View.setProjectionPolicy(javax.media.j3d.View.PERSPECTIVE_PROJECTION);
			m_View.setFieldOfView(Math.toRadians(m_FOV));
		}
		m_View.setScreenScalePolicy(View.SCALE_EXPLICIT);

		m_View.setScreenScale(m_Scale);
		m_View.setBackClipDistance(m_BackClipDistance);
		m_View.setFrontClipDistance(m_FrontClipDistance);

		// Writing the view platform transform last means the View is already configured when the
		// new camera pose takes effect.
		m_VpTG.setTransform(m_ViewTransform);
	}

	public double getInitPan() {
		return INIT_PAN;
	}

	public double getInitTilt() {
		return INIT_TILT;
	}

	/**
	 * Only stored. In parallel mode zoom is read only by updateView's one-time setup, so it takes
	 * effect after setProjectionMode clears the init flag.
	 */
	public void setZoom(final double value) {
		m_Zoom = value;
	}

	/**
	 * Sets the camera position used by resetCamera
	 * 
	 * @param pan
	 * @param tilt
	 * @param x
	 * @param y
	 * @param z      the center of interest
	 * @param eyepos
	 */
	public void setResetCameraPosition(final double pan, final double tilt, final double x, final double y,
			final double z, final double eyepos) {
		// Changes only the target that resetCamera restores; the current camera does not move.
		INIT_PAN = pan;
		INIT_TILT = tilt;
		INIT_X = x;
		INIT_Y = y;
		INIT_Z = z;
		INIT_EYE_POS = eyepos;
	}

	/**
	 * Resets the view to the initial camera parameters
	 */
	public void resetCamera() {
		m_Pan = INIT_PAN;
		m_Tilt = INIT_TILT;
		m_X = INIT_X;
		m_Y = INIT_Y;
		m_Z = INIT_Z;
		m_EyePos = INIT_EYE_POS;
		updateView();
	}

	/**
	 * Main method for setting the camera position.
	 * 
	 * @param pan
	 * @param tilt
	 * @param dist camera distance from the center of interest
	 * @param fov
	 * @param zoom
	 * @param coiX
	 * @param coiY
	 * @param coiZ
	 */
	public void setCameraPos(final double pan, final double tilt, final double dist, final double fov,
			final double zoom, final double coiX, final double coiY, final double coiZ) {
		// FOV applies at the next perspective update. Zoom has the same one-time parallel-setup
		// limitation as setZoom.
		m_Pan = pan;
		m_Tilt = tilt;
		m_X = coiX;
		m_Y = coiY;
		m_Z = coiZ;
		m_EyePos = dist;
		m_FOV = fov;
		m_Zoom = zoom;
		updateView();
	}

	public void setCOI(final double coiX, final double coiY, final double coiZ) {
		m_X = coiX;
		m_Y = coiY;
		m_Z = coiZ;
		updateView();
	}

	/**
	 * Sets the camera distance from the center of interest
	 * 
	 * @param dist
	 */
	public void setEyePos(final double dist) {
		m_EyePos = dist;
		updateView();
	}

	public double getCamPan() {
		return m_Pan;
	}

	public double getCamTilt() {
		return m_Tilt;
	}

	/**
	 * Neither setter calls updateView, so the camera moves only when something else triggers an
	 * update.
	 */
	public void setCamPan(final double value) {
		m_Pan = value;
	}

	public void setCamTilt(final double value) {
		m_Tilt = value;
	}

	public double getCamDist() {
		return m_EyePos;
	}

	public double getCamFOV() {
		return m_FOV;
	}

	public double getCamZoom() {
		return m_Zoom;
	}

	public double getCOI_X() {
		return m_X;
	}

	public double getCOI_Y() {
		return m_Y;
	}

	public double getCOI_Z() {
		return m_Z;
	}

	public void setProjectionMode(final ProjectionMode mode) {
		// Clearing the init flag makes the next updateView recompute the physical screen size from
		// the current zoom and canvas width.
		m_ProjectionMode = mode;
		m_ParallelProjectionInitDone = false;
		updateView();
	}

	public ProjectionMode getProjectionMode() {
		return m_ProjectionMode;
	}

	@Override
	public void componentResized(final ComponentEvent e) {
		allocateOverlayAndRasterImages();
	}

	@Override
	public void componentShown(final ComponentEvent e) {
		allocateOverlayAndRasterImages();
	}

	/**
	 * Skips zero sizes and unchanged sizes. A real size change replaces both overlays with new,
	 * fully transparent ABGR images and disposes the old Graphics2D, so anything drawn on the
	 * previous overlay is lost.
	 */
	protected void allocateOverlayAndRasterImages() {
		// Size has changed -> new frame buffer
		RxLogWriter.LOG.debug("RxCanvas3D:allocateOverlayAndRasterImages:" + getWidth() + ":" + getHeight());
		if (getWidth() > 0 && getHeight() > 0) {
			if (getWidth() != m_oldWidth || getHeight() != m_oldHeight) {
				m_oldWidth = getWidth();
				m_oldHeight = getHeight();

				m_OverlayBufferedImage = new java.awt.image.BufferedImage(getWidth(), getHeight(),
						java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);
				m_PaintBrushOverlayImage = new java.awt.image.BufferedImage(getWidth(), getHeight(),
						java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);
				if (m_OverlayG2D != null) // null before the first allocation
					m_OverlayG2D.dispose();
				m_OverlayG2D = m_OverlayBufferedImage.createGraphics();
			}
		}
	}

	@Override
	public void componentHidden(final ComponentEvent e) {
	}

	@Override
	public void componentMoved(final ComponentEvent e) {
	}

	@Override
	public void mouseClicked(final MouseEvent me) {
	}

	@Override
	public void mousePressed(final MouseEvent me) {
		// Records the press point so the first drag delta is measured from it.
		m_Anchor.x = me.getX();
		m_Anchor.y = me.getY();
	}

	/**
	 * Builds a world-space pick ray for pixel (x, y). This needs setUniverse and at least one
	 * updateView, because the parallel branch reads the view platform transform.
	 */
	protected PickRay createPickRay(final Canvas3D canvas, final int x, final int y) {
		final Point3d eye_pos = new Point3d();
		final Point3d mouse_pos = new Point3d();
		Vector3d direction = null;

		canvas.getCenterEyeInImagePlate(eye_pos);
		canvas.getPixelLocationInImagePlate(x, y, mouse_pos);

		if (m_ProjectionMode == ProjectionMode.PARALLEL) {
			final double width = canvas.getScreen3D().getPhysicalScreenWidth();
			final double pixelSize = width / canvas.getSize().getWidth();

			final Transform3D viewTransform = new Transform3D();
			m_VpTG.getTransform(viewTransform);
			final Matrix4d matrix = new Matrix4d();
			viewTransform.get(matrix);

			// Parallel rays start on the eye plane at the pixel's offset from the canvas center.
			// Example: physical width 480 over 800 pixels gives 0.6 units per pixel, so x=500
			// gives 60 units right of center. They all point along the camera's -Z axis, which is
			// the negated third column.
			final double xpos = (double) x - canvas.getSize().getWidth() / 2.0;
			final double ypos = canvas.getSize().getHeight() / 2.0 - y;

			eye_pos.x = xpos * pixelSize;
			eye_pos.y = ypos * pixelSize;
			eye_pos.z = 0.0;
			viewTransform.transform(eye_pos);
			direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
		} else {
			final Transform3D motion = new Transform3D();
			canvas.getImagePlateToVworld(motion);

			// transform eye and mouse positions to vworld coordinates
			motion.transform(eye_pos);
			motion.transform(mouse_pos);

			// determine current view direction
			direction = new Vector3d(mouse_pos);
			direction.sub(eye_pos);
		}

		return (new PickRay(eye_pos, direction));
	}

	@Override
	public void mouseReleased(final MouseEvent me) {
		// Ends a drag, refreshes the view once more and restores the default cursor after the hand
		// cursor set while dragging.
		m_Dragged = false;
		updateView();
		setCursor(java.awt.Cursor.getDefaultCursor());
	}

	@Override
	public void mouseEntered(final MouseEvent me) {
	}

	@Override
	public void mouseExited(final MouseEvent me) {
	}

	@Override
	public void mouseDragged(final MouseEvent me) {
		int dx, dy;
		// Rotates only when exactly one of the left or right buttons is held; pressing both does
		// nothing.
		if ((SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me))
				|| (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me))) {
			setCursor(HAND_CURSOR);
			dx = (short) (me.getX() - m_Anchor.x);
			dy = (short) (me.getY() - m_Anchor.y);

			// mouse drag in x moves camera in longitude
			m_Pan -= (0.75 * dx);
			m_Tilt += (0.75 * dy);

			updateView();

			// remember last point for the next move computation
			m_Anchor.x = me.getX();
			m_Anchor.y = me.getY();
		}
	}

	@Override
	public void mouseMoved(final MouseEvent me) {
	}

	/**
	 * Moves the eyepos of the camera
	 */
	@Override
	public void mouseWheelMoved(final MouseWheelEvent mwe) {
		// With Alt held nothing changes, but the view is still refreshed.
		final int clicks = mwe.getWheelRotation();
		if (!mwe.isAltDown()) {
			if (m_ProjectionMode == ProjectionMode.PARALLEL) {
				// Each wheel click scales the physical screen by 1%. Example: one click forward
				// takes width 480 to 484.8, or 0.606 units per pixel at 800 px, so more world fits
				// on screen; backward clicks shrink it. The new pixel size also becomes the zoom.
				final double scale = 1 + clicks * 0.01;

				final Screen3D screen3D = getScreen3D();
				final double width = screen3D.getPhysicalScreenWidth();
				final double height = screen3D.getPhysicalScreenHeight();
				final java.awt.Dimension dc = this.getSize();

				screen3D.setPhysicalScreenWidth(scale * width);
				screen3D.setPhysicalScreenHeight(scale * height);

				m_PixelSize = (scale * width) / dc.getWidth();
				m_Zoom = m_PixelSize;
			} else if (mwe.isControlDown())
				m_EyePos += 15 * clicks;
			else
				m_EyePos += 5 * clicks;
		}
		updateView();
	}

	public double getScaleFor2DSnapshot() {
		return m_ScaleFor2DSnapshot;
	}

	public java.awt.image.BufferedImage getSnapShot() {
		return m_Snapshot;
	}

	/**
	 * The listener array alternates class entries and listener entries. Comparing every entry with
	 * equals drops a duplicate registration and keeps the first one.
	 */
	public void addModeChangeListener(final ActionModeChangeListener mcl) {
		// add only one and keep the first one
		for (final Object o : m_EventListeners.getListenerList())
			if (o.equals(mcl)) {
				RxLogWriter.LOG
						.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
				return;
			}
		m_EventListeners.add(ActionModeChangeListener.class, mcl);
	}

	public void fireModeChangeEvent(final int type, final boolean on) {
		try {
			final ActionModeChangeEvent changeEvent = new ActionModeChangeEvent(this, type, on);
			final Object[] listeners = m_EventListeners.getListenerList();

			// Walks the class/listener pairs from the end, so listeners are notified newest first.
			// Any Throwable from a listener is logged and stops the remaining notifications.
			for (int i = listeners.length - 2; i >= 0; i -= 2)
				if (listeners[i] == ActionModeChangeListener.class)
					((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(changeEvent);
		} catch (final Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}
}
