/*
 * Shows a ray-traced 3D view of the current volume in which the user drags a 2D rotation tool to
 * adjust a head orientation matrix. The constructor builds the renderer panel, lookup table,
 * pseudo colours and mouse handling, then draws the two orientation plane overlays. changeView
 * picks a camera angle and the single axis the tool rotates about. While dragging, an incremental
 * transform about the volume centre moves the plane overlays; on release it is multiplied into
 * orientation_ and reported to the dialog. setHeadOrientationMatrices replaces orientation_ from
 * outside, and changeView must run first or no plane follows a drag.
 */
package torrotor.surgery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import torrotor.ceph.CephContainer;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracerData;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import sellemex.tools.PseudoColors;
import sellemex.types.CImage;

public class HeadOrientationRenderingPanel extends JPanel {
	
	private RendererPanelRT m_RendPanel;
	private RayTracingPanel m_RayTracingPanel;

	private HeadOrientationDialog dialog_;
	private ImageController m_ImageController;
	private ActionController m_ActionController;
	
	private CephContainer m_CephContainer;

	private CubeRenderer			m_CubeRenderer;
	private RayTracerData			m_Data;
	
	protected short[]		m_LookupTable;
	protected short[]		m_LogLookupTable;
	// renderring settings
	private int				m_MinVal	= 200;
	/**
	 * Together with m_MinVal and m_Gamma this is passed to VoxelCube.calcLut16 only inside
	 * initRendSettings, which runs once from the constructor, so changing these later has no
	 * effect on the table.
	 */
	private int				m_MaxVal	= 2200;

	private double			m_Gamma	= 0.5;

	/**
	 * Public and not final; both are read during construction, the threshold in initRendSettings
	 * and the brightness when building the initial lookup table.
	 */
	public static int		DEFAULT_THRESHOLD	= 1300;
	public static int		DEFAULT_BRIGHTNESS	= 1600;
	
	private RotationTool2D	rotationTool_;
	/**
	 * Rebuilt as new objects by resetHeadOrientationPlanes, so references held elsewhere go stale
	 * after a reset.
	 */
	private PlaneModel horizontalOrientationPlane_ ;
	private PlaneModel verticalOrientationPlane_ ;
	
	private Vector3d center_;
	/**
	 * Accumulated head orientation; starts as identity, is replaced on every mouse release and by
	 * setHeadOrientationMatrices, and is handed out by reference.
	 */
	private Matrix4d orientation_;
	
	/**
	 * Stays -1 until changeView is called; 0 to 4 decide which plane overlays follow a drag.
	 */
	private int currentViewDirection_ = -1;
	
	public HeadOrientationRenderingPanel(Img3DModule module, ActionController actionController, 
			HeadOrientationDialog dialog, Dimension dim, ProgressMonitor pm, int progress) {
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setBackground(Color.BLACK);
		setSize(dim);
		
		m_ImageController = module.getImageController();
		m_ActionController = actionController;
		m_CephContainer = actionController.getCephContainer();

		CImage cimage = m_ImageController.getCImage();
		dialog_ = dialog;
		
		// The field has no initializer, so this branch always runs and the panel starts from the
		// identity orientation.
		if (orientation_ == null){
			orientation_ = new Matrix4d();
			orientation_.setIdentity();
		}
			
		// Create cube renderer
		m_CubeRenderer 			= new CubeRenderer(m_ImageController, 1, null, null, false);
		
		// progress is a local copy; four steps of 10 move the monitor 40 past the caller's value,
		// but the caller's variable is not updated.
		if(pm != null){
			progress += 10;
			pm.setProgress(progress);
		}
		
		m_RendPanel			= new RendererPanelRT(module, m_ImageController, m_ActionController, m_CubeRenderer, true, true);
		
		if(pm != null){
			progress += 10;
			pm.setProgress(progress);
		}
		
		m_RendPanel.showToolBar(false);
		m_RayTracingPanel 		= m_RendPanel.getRayTracingPanel();
		// Must run after m_RayTracingPanel is assigned, because it writes that panel's fields and
		// lookup table.
		initRendSettings();
		m_RendPanel.setImage(cimage.getRawImage(), 1, 1, true);
		
		if(pm != null){
			progress += 10;
			pm.setProgress(progress);
		}
		
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		// Identity placement matrix, so the volume sits at its own coordinates; the returned data
		// supplies center_ below.
		m_Data = m_RendPanel.addImage(cimage.getRawImage(), 1, 1, cimage.getPixelSize_mm(), mat, cimage.getImageID());
		m_RayTracingPanel.setVoxelTraceCount(0);
		
		m_RayTracingPanel.setVolumeVisibility(0, false, false);
		m_RayTracingPanel.setVolumeVisibility(1, true, false);
		m_RayTracingPanel.setSelectedModule("M");
		
		// Set pseudo colour for volume
		Point2D[] pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
		Color[] pseudoColors = PseudoColors.getDefaultPseudoColors(6);
		m_RendPanel.updatePseudoColors(1, pseudoPoints, pseudoColors);
		
		m_CubeRenderer.setImageParameters(cimage.getRawImage().getHeight(), cimage.getRawImage().getWidth(),
				cimage.getRawImage().getNumFrames(), 1, 1, m_ImageController.getPixelSizeMM());
				
		// Pivot for every rotation built in updateOrientationMatrix and
		// setHeadOrientationMatrices.
		center_ = m_Data.getCenterInMM();
		
		m_RendPanel.setCanvasSize(dim);
		
		m_ActionController.setShowCephPoints(true,true);
		
		if(pm != null){
			progress += 10;
			pm.setProgress(progress);
		}
		
		add(m_RendPanel, BorderLayout.CENTER);
		
		rotationTool_ = new RotationTool2D();
		rotationTool_.setDrawCircle(true);
		rotationTool_.setColor(Color.RED);
		// The tool is sized to the ray-tracing panel so its circle and arrows fit the drawn image.
		rotationTool_.setDimension(m_RayTracingPanel.getPreferredSize());
		m_RayTracingPanel.setRotationTool2D(rotationTool_);
		
		setMouseListeners();
		
		m_RendPanel.setInitDone();
		// Planes and brightness are applied only after setInitDone, once the renderer has the
		// image and canvas size.
		resetHeadOrientationPlanes();
		short[] rendLUT = dialog_.getUpdatedRendLookupTable(DEFAULT_BRIGHTNESS);
		setRendBrigthess(DEFAULT_BRIGHTNESS, rendLUT);
	}
	
	public void clearBuffers(){
		m_RayTracingPanel.clearBuffers();
	}
	
	/**
	 * Stores the given matrix by reference, then derives imagePlaneMat = centerInv × orientation⁻¹
	 * × center and hitBufferToWorld = centerInv × orientation × center. The rotation tool is reset
	 * and the planes rebuilt, so an unfinished drag preview is discarded; both need-flags force a
	 * fresh trace and Java3D update.
	 */
	public void setHeadOrientationMatrices(Matrix4d orientation){
		orientation_ = orientation;
		Matrix4d centerMat = new Matrix4d();
		centerMat.setIdentity();
		centerMat.setTranslation(center_);
		
		Matrix4d centerMatInv = new Matrix4d(centerMat);
		centerMatInv.invert();
		
		Matrix4d imagePlaneMat = new Matrix4d(orientation);
		imagePlaneMat.invert();
		imagePlaneMat.mul(centerMat);
		imagePlaneMat.mul(centerMatInv, imagePlaneMat);
		
		Matrix4d hitBufferToWorld = new Matrix4d(orientation);
		hitBufferToWorld.mul(centerMat);
		hitBufferToWorld.mul(centerMatInv, hitBufferToWorld);
		m_RayTracingPanel.setHeadOrientationMatrices(orientation_, imagePlaneMat, hitBufferToWorld);
		rotationTool_.resetRotationTool();
		resetHeadOrientationPlanes();
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		m_RayTracingPanel.repaint();
	}
	
	/**
	 * Asks m_CephContainer for four corner vectors per plane and wraps them as new overlay models;
	 * the renderer replaces its current overlays with these.
	 */
	private void resetHeadOrientationPlanes(){
		Vector3d[] hc = m_CephContainer.createHorizontalPlane(false);
		horizontalOrientationPlane_ = new PlaneModel(PlaneModel.TYPE_HORIZONTAL_HEAD_ORIENTATION_PLANE, -1, hc[0], hc[1], hc[2], hc[3], false, 0.5f);
						
		Vector3d[] vc = m_CephContainer.createVerticalPlane(false);
		verticalOrientationPlane_ = new PlaneModel(PlaneModel.TYPE_VERTICAL_HEAD_ORIENTATION_PLANE, -1, vc[0], vc[1], vc[2], vc[3], false, 0.5f);
					
		m_RendPanel.resetHeadOrientationPlanes(horizontalOrientationPlane_, verticalOrientationPlane_);
	}
	
	/**
	 * Returns the live matrix, so changing it alters the panel's state without notifying the
	 * dialog.
	 */
	public Matrix4d getOrientationMatrix(){
		return orientation_;
	}
	
	/**
	 * Four corners of the plane x = half the real width, spanning the full y and z extent; for
	 * sizes 100×80×60 every corner has x = 50.
	 */
	private Vector3d[] getVerticalPlane() {
		
		double xs = m_Data.getRealSizeX();
		double ys = m_Data.getRealSizeY();
		double zs = m_Data.getRealSizeZ();

		Vector3d[] corners = new Vector3d[4];
		Vector3d corner1 = new Vector3d(xs / 2, 0, 0);
		Vector3d corner2 = new Vector3d(xs / 2, 0, zs);
		Vector3d corner3 = new Vector3d(xs / 2, ys, 0);
		Vector3d corner4 = new Vector3d(xs / 2, ys, zs);

		corners[0] = corner1;
		corners[1] = corner2;
		corners[2] = corner3;
		corners[3] = corner4;

		return corners;
	}
	
	/**
	 * Four corners of the plane z = half the real depth, spanning the full x and y extent; for
	 * depth 60 every corner has z = 30.
	 */
	private Vector3d[] getHorizontalPlane() {
		
		double xs = m_Data.getRealSizeX();
		double ys = m_Data.getRealSizeY();
		double zs = m_Data.getRealSizeZ();

		Vector3d[] corners = new Vector3d[4];
		Vector3d corner1 = new Vector3d(0, 0, zs / 2);
		Vector3d corner2 = new Vector3d(xs, 0, zs / 2);
		Vector3d corner3 = new Vector3d(0, ys, zs / 2);
		Vector3d corner4 = new Vector3d(xs, ys, zs / 2);

		corners[0] = corner1;
		corners[1] = corner2;
		corners[2] = corner3;
		corners[3] = corner4;

		return corners;
	}
	
	/**
	 * The tables hold 4096 entries and calcLut16 is told the top index is 4095.
	 */
	private void initRendSettings() {
		
		m_RayTracingPanel.m_UseJ3DRendering = true;
		m_RayTracingPanel.m_Divisor = 1;
		m_RayTracingPanel.m_DoPreview = false;
	
		// Prepare lookuptables			
		if (m_LookupTable == null)
			m_LookupTable			= new short[4096];
		
		if (m_LogLookupTable == null)
			m_LogLookupTable		= new short[4096];
		
		VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
		m_RayTracingPanel.m_LUT = m_LookupTable;
		m_RayTracingPanel.setRendMode(2);
		m_RayTracingPanel.setVoxelTraceCount(28);
		m_RayTracingPanel.setThreshold(DEFAULT_THRESHOLD);
	}
	
	/**
	 * Strips every mouse, motion and wheel listener from the ray-tracing panel and installs one
	 * adapter for press, drag, release and move. Wheel listeners are not re-added, so the
	 * renderer's own interaction is replaced by rotation-tool handling.
	 */
	private void setMouseListeners() {
		
		class MouseListenerHeadOrientation extends MouseAdapter {
			
			@Override
			public void mouseDragged(MouseEvent me) {
				
				// Builds only the incremental transform for this drag; orientation_ is not changed
				// until release. The overlays receive its inverse.
				rotationTool_.handleMouseDragged(null, me);
				Matrix4d orientation = updateOrientationMatrix(false);
				orientation.invert();
				if (showVerticalPlane()){
					m_RendPanel.updateVerticalHeadOrientationPlaneTransform(orientation);
				}
				if (showHorizontalPlane()){
					m_RendPanel.updateHorizontalHeadOrientationPlaneTransform(orientation);
				}
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				
				rotationTool_.handleMouseReleased();
				// Commits the drag by folding the rotation into orientation_ and notifying the
				// dialog.
				updateOrientationMatrix(true);
			}
			
			@Override
			public void mousePressed(MouseEvent me) {
				
				rotationTool_.handleMousePressed(null, me);
				m_RayTracingPanel.repaint();
			}
			
			@Override
			public void mouseMoved(MouseEvent me) {
				
				rotationTool_.handleMouseMoved(null, me);
				m_RayTracingPanel.repaint();
			}
		}
		
//		removing existing mouse listeners
		MouseListener[] mouseListeners = m_RayTracingPanel.getMouseListeners();
		for (MouseListener list : mouseListeners) {
			m_RayTracingPanel.removeMouseListener(list);
		}
		MouseMotionListener[] mouseMotionListeners = m_RayTracingPanel.getMouseMotionListeners();
		for (MouseMotionListener list : mouseMotionListeners) {
			m_RayTracingPanel.removeMouseMotionListener(list);
		}
		MouseWheelListener[] mouseWheelListeners = m_RayTracingPanel.getMouseWheelListeners();
		for (MouseWheelListener list : mouseWheelListeners) {
			m_RayTracingPanel.removeMouseWheelListener(list);
		}
//		 adding new mouse listeners
		MouseListenerHeadOrientation ma = new MouseListenerHeadOrientation();
		m_RayTracingPanel.addMouseMotionListener(ma);
		m_RayTracingPanel.addMouseListener(ma);
	}

	public void setThreshold(int thress, boolean isAdjusting) {
		
		m_RendPanel.setThreshold(thress, isAdjusting);
	}
	
	public RendererPanelRT getRenderererPanelRT(){
		return m_RendPanel;
	}
	
	/**
	 * Sets the camera and the rotation tool for the given view direction.
	 */
	public void changeView(int pos) {
		
		double tilt_deg = 0.0;
		double pan_deg = 0.0;
		currentViewDirection_ = pos;
		
		switch (pos) {
		case 1:
			rotationTool_.setDrawUpDownArrows(false);
			rotationTool_.setDrawLeftRightArrows(true);
			rotationTool_.setDirection(CubeOrientation.DIR_Z, false);
			rotationTool_.setMirrored(true);
			pan_deg  = -90;
			tilt_deg = -90;
			break;
		case 2:
			
			rotationTool_.setDrawUpDownArrows(false);
			rotationTool_.setDrawLeftRightArrows(true);
			rotationTool_.setDirection(CubeOrientation.DIR_Z, false);
			rotationTool_.setMirrored(false);
			pan_deg = -90;
			tilt_deg = 90;
			break;
		case 3:
			rotationTool_.setDrawUpDownArrows(true);
			rotationTool_.setDrawLeftRightArrows(false);
			rotationTool_.setDirection(CubeOrientation.DIR_X, false);
			rotationTool_.setMirrored(false);
			break;
		case 4:
			rotationTool_.setDrawUpDownArrows(true);
			rotationTool_.setDrawLeftRightArrows(false);
			rotationTool_.setDirection(CubeOrientation.DIR_X, false);
			rotationTool_.setMirrored(true);
			pan_deg = 180;
			break;
		default:
			rotationTool_.setDrawUpDownArrows(true);
			rotationTool_.setDrawLeftRightArrows(true);
			rotationTool_.setDirection(CubeOrientation.DIR_Y, false);
			rotationTool_.setMirrored(false);
			pan_deg = -90;
			break;
		}
		double pan = pan_deg * Math.PI / 180;
		double tilt = tilt_deg * Math.PI / 180;

		updateCamera(pan, tilt);
	}
	
	/**
	 * View 0 shows both planes, 1 and 2 only the vertical, 3 and 4 only the horizontal, and -1
	 * neither.
	 */
	private boolean showVerticalPlane() {
		if (currentViewDirection_ == 0 ||
				currentViewDirection_ == 1 ||
				currentViewDirection_ == 2){
			return true;
		}
		return false;
	}
	
	private boolean showHorizontalPlane() {
		if (currentViewDirection_ == 0 ||
				currentViewDirection_ == 3 ||
				currentViewDirection_ == 4){
			return true;
		}
		return false;
	}
	
	/**
	 * Roll is always reset to 0, so any earlier roll is lost when the view changes.
	 */
	public void updateCamera(double pan, double tilt) {

		if(m_RayTracingPanel != null) {
			
			m_RayTracingPanel.setPan(pan);
			m_RayTracingPanel.setTilt(tilt);
			m_RayTracingPanel.setRoll(0.0);
			m_RayTracingPanel.m_NeedToTrace = true;
			m_RayTracingPanel.repaint();
		}
	}
	
	/**
	 * Exactly one of rotX, rotY, rotZ is non-zero, chosen by the tool's axis, so the Rx·Ry·Rz
	 * product is a single-axis rotation. Mirroring flips the sign, except about X where the sign
	 * flips when not mirrored. Tool offsets in pixels are scaled by the current pixel size into x
	 * (m03) and z (m23): a dX of 10 at 0.3 per pixel gives 3.0.
	 */
	private Matrix4d updateOrientationMatrix(boolean mouseReleased){
		
		double rotX = 0.0;
		double rotY = 0.0;
		double rotZ = 0.0;
		Object dir = rotationTool_.getDirection();
		
		double dAngle = rotationTool_.getRotAngleInRadians();

		double dX = 0;
		double dY = 0;
		
		if (dir.equals(CubeOrientation.DIR_Z)){
			rotZ = dAngle;
			dX = -rotationTool_.get_dX();
			if (rotationTool_.isMirrored()){
				rotZ *= -1;
			}
		}else if (dir.equals(CubeOrientation.DIR_Y)){
			rotY = dAngle;
			if (rotationTool_.isLeftRightTranslation()){
				dX = -rotationTool_.get_dX();
			}else if (rotationTool_.isUpDownTranslation()){
				dY = rotationTool_.get_dY();
			}
			if (rotationTool_.isMirrored()){
				rotY *= -1;
			}
		}else if (dir.equals(CubeOrientation.DIR_X)){
			rotX = dAngle;
			dY = rotationTool_.get_dY();
			if (!rotationTool_.isMirrored()){
				rotX *= -1;
			}
		}
		Matrix4d rotationX = new Matrix4d();
		rotationX.setIdentity();
		rotationX.rotX(rotX);
		
		Matrix4d rotationY = new Matrix4d();
		rotationY.setIdentity();
		rotationY.rotY(rotY);
		
		Matrix4d rotationZ = new Matrix4d();
		rotationZ.setIdentity();
		rotationZ.rotZ(rotZ);
		
		Matrix4d rotation = new Matrix4d();
		rotation.mul(rotationX, rotationY);
		rotation.mul(rotation, rotationZ);

		double pixelSize = m_RayTracingPanel.getCurrentPixelSize();
		rotation.m03 = dX * pixelSize;
		rotation.m23 = dY * pixelSize;
		
		Matrix4d center = new Matrix4d();
		center.setIdentity();
		center.setTranslation(center_);
		Matrix4d centerInv = new Matrix4d(center);
		centerInv.invert();
		rotation.mul(centerInv);
		// center × rotation × centerInv makes the rotation pivot on center_ instead of the origin.
		rotation.mul(center, rotation);
		
		if (mouseReleased){
			// On release the new step is applied after the existing orientation, stored as a copy,
			// sent to the dialog and returned; otherwise only the step is returned.
			rotation.mul(orientation_);
			orientation_ = new Matrix4d(rotation);
			dialog_.updateHeadOrientation(orientation_);
			return orientation_;
		}
		return rotation;
	}
	
	/**
	 * Brightness is set before the table, and update is called last so one redraw uses both.
	 */
	public void setRendBrigthess(int val, short[] rendLUT) {
		
		m_RendPanel.setRendBrightness(val);
		m_RendPanel.setLookupTable(rendLUT);
		m_RendPanel.update();
	}
	
	/**
	 * Releases the cube renderer's universe; the panel should not be rendered again afterwards.
	 */
	public void destroy(){
		m_CubeRenderer.releaseUniverse();
	}
}
