/*
 * Turns mouse events on the ray-traced 3D view into surgery-planning actions: adding screws at a
 * clicked bone surface, picking and toggling implants, moving cutting-plane control points,
 * rotating selected screws, placing landmarks and re-centring the view. Screen pixels are scaled
 * into the ray tracer's buffer resolution, and the per-pixel hit and segment-index buffers are
 * then read to find the 3D point and bone segment under the cursor. handleMouseMoved picks a plane
 * control point on every move and stores it in pickedPoint_. handleMouseDragged,
 * handleMouseClicked and changePickedPointPair then act on that point. Screw rotation needs the
 * eye position that a right press stores in m_PrevEyepos.
 */
package torrotor.renderer;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.media.j3d.PickRay;
import javax.swing.SwingUtilities;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.surgery.Osteotomy;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.RotationTool2D;
import torrotor.surgery.SurgeryMath;
import torrotor.tools.RotationTool3D;

public class MouseListenerRenderingSurgery extends MouseListenerRendering  { 
	
	/**
	 * The panel's main ray tracer data; its X/Y/Z limits are subtracted from a hit point to get
	 * the centre of interest on right-click release.
	 */
	private RayTracerData m_Data = null;
	/**
	 * One entry per bone segment, indexed by the values of the ray tracer's index buffer, so a
	 * pixel's index picks the segment that was hit.
	 */
	private ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();
	
	protected RotationTool3D.PickedAxis m_AxisDirection = RotationTool3D.PickedAxis.NONE;
	protected double m_RotationAngle = 0;
	protected RotationTool2D rotationTool2D_;
	public PlaneModel pickedPlane_ = null;
	/**
	 * Set on every mouse move in plane-selection or measure mode (null when nothing is under the
	 * cursor) and read by drag, click and changePickedPointPair.
	 */
	public Osteotomy.ControlPoint pickedPoint_ = null;

	/**
	 * Constructor initializes the panel object.
	 */
	public MouseListenerRenderingSurgery(RendererPanelRT renderingPanel){
		super(renderingPanel);
		// Both references are the panel's own objects, not copies, so changes made here are seen
		// by the panel and the reverse.
		m_SegmentData = m_RayTracingPanel.m_SegmentData;
		m_Data = m_RayTracingPanel.getRayTracerData();
	}
	
	/**
	 * <p>Clear data. 
	 */
	public void clearData() {
		// Every segment's buffers are cleared before the list is emptied; because the list is the
		// panel's own list, clear() also empties the panel's segment list.
		m_Data.clearDataBuffers();
		m_Data.clearSmoothedData();
		for (RayTracerData data : m_SegmentData) {
			data.clearDataBuffers();
			data.clearSmoothedData();
		}
		m_Data = null;
		m_SegmentData.clear();
		m_SegmentData = null;
	}
	
	/**
	 * <p>It is invoked when a mouse button has been pressed on a component.
	 * Position is identified by pixels.
	 * </p>
	 * <pre>	 
	 *     ADD_SCREW mode
	 *        * left button with Alt -> Add one screw at the hit point,
	 *                                  oriented along the viewing direction
	 *        * left button          -> Toggle activation of the picked implant
	 *     Right button remembers the eye position for later rotation.
	 * </pre>
	 */
	protected boolean handleMousePressed (MouseEvent me ) {
		
		boolean returnValue = false;
		if (SwingUtilities.isLeftMouseButton (me)) {
			
			if (m_RayTracingPanel.getRenderingGUIMode() 
					== RenderingGUIMode.ADD_SCREW) {
				
				if (me.isAltDown()) {
					// Maps component pixels to buffer pixels with rounding to nearest, e.g. buffer
					// width 400 and component width 800 give 0.5, and mouse x 301 becomes
					// (int)(150.5+0.5) = 151.
					double scaleX = (double)m_RayTracingPanel.m_BufImgWidth
							/ (double)m_RayTracingPanel.trueWidth;
					double scaleY = (double)m_RayTracingPanel.m_BufImgHeight
							/ (double)m_RayTracingPanel.trueHeight;
					int x = (int)(scaleX * me.getX() + 0.5);
					int y = (int)(scaleY * me.getY() + 0.5);
					
					if (x < 0 || x >= m_RayTracingPanel.m_BufImgWidth) {
						return true;
					}	
					if (y < 0 || y >= m_RayTracingPanel.m_BufImgHeight) {
						return true;
					}
					
					// The hit buffer holds three doubles per pixel; the middle one (+1) is checked
					// for NaN to tell whether the ray hit anything. For width 100, pixel (10,2)
					// starts at 3*(2*100+10) = 630, so the NaN test reads 631.
					int offs = 3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1;
					
					if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
						
						// Check the location where the mouse was pressed.
						
						double z = m_RayTracer.m_HitBuffer[offs];
						Point3d hitPoint = new Point3d();
						// The segment index is read before the NaN test, so it is taken from the
						// index buffer even for pixels with no hit.
						int segmentIndex = m_RayTracer.m_IndexBuffer[y * m_RayTracingPanel.m_BufImgWidth + x];
						RayTracerData bone = m_SegmentData.get(segmentIndex);
								
						if (Double.isNaN(z)) {
							// This is a fake hit point.
							return true;
						}
						
						// Remember the exact hit point.
						
						hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 2];
						// The buffer's components are stored rotated: element +2 is x, +0 is y and
						// +1 is z, the same axis reorder that handleMouseMoved applies to the pick
						// ray.
						hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 0];
						hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1];
						
						
						// Get screw orientation
						Matrix4d headOrientationInJ3D = new Matrix4d();
						headOrientationInJ3D.setIdentity();
						if (m_CephContainer.getHeadOrientationInWorld() != null){
							headOrientationInJ3D = new Matrix4d(m_CephContainer.getHeadOrientationInWorld());
						}
						// The orientation is computed from the un-inverted head matrix because
						// getScrewOrientationFromViewingDirection inverts its own copy; calling it
						// after the invert below would invert twice.
						Matrix4d screwOrientMat = getScrewOrientationFromViewingDirection(headOrientationInJ3D);
						
						// Add a screw to the Image3D
						
						headOrientationInJ3D.invert();
						headOrientationInJ3D.transform(hitPoint);
						m_RenderingPanel.addSurgeryScrew("SU",hitPoint, screwOrientMat, bone.getCBoneSegment());
						
						// Update screw colors in the implant plan
						ImplantPlanModel implantPlanModel = m_RenderingPanel.m_ActionController.getImplantPlanModel();
						// Runs after the screw is added so the new screw is included when the plan
						// recolours its screws.
						implantPlanModel.updateColorsOfProModelScrews();
						
						if (m_RayTracingPanel.m_surgeryUI != null) {
							// Update Surgery Tree to show newly added screw
							m_RayTracingPanel.m_surgeryUI.refreshTreeNow();
						}
					}
				}else{
					// Find the implant that was picked by mouse left click
					PickRay pickRay = m_RayTracingPanel.createPickRay
							(m_CubeRenderer.canvas, me.getX(), me.getY());				
					Point3d eyepos = new Point3d();
					Vector3d ray = new Vector3d();
					pickRay.get(eyepos, ray);		
					
					double dMinDist = Double.MAX_VALUE; 
					double curDist = 0;
					ImplantModel closestImplant = null;
					
					// Find pick closest implant
					ImplantPlanModel implantPlanModel = 
							m_RenderingPanel.m_ActionController.getImplantPlanModel();
					
					HashMap<Integer, ImplantModel> implants = 
							implantPlanModel.getProModelImplantModels();
					
					
					for (Integer key:implants.keySet()){
						ControlledOverlay3D overlay = implants.get(key)
								.getControlledOverlaySurgery();
						
						// A negative distance means the ray missed this implant's bounding box; of
						// the non-negative distances, the smallest wins, so the front-most box is
						// picked.
						curDist = overlay.isBoundingBoxPicked(eyepos, ray);
						if (curDist >= 0 && curDist < dMinDist){
							dMinDist = curDist;
							closestImplant = implants.get(key);
						}
					}
					
					// If implant picked, then
					if (closestImplant != null){
						
						// Check if clicked object is same as current selected item
						if (implantPlanModel.getCurrentImplant()!=null && 
								closestImplant.getId() ==  
								implantPlanModel.getCurrentId()){
							
							// Deactivate implant 
							implantPlanModel.deActivateObject();
						}else{
							// Activate implant 
							implantPlanModel.activateOverlay
							(closestImplant.getId(), OverlayModel.OverlayType.IMPLANT);
						}
						return true;
					}
				}
			} 
		} else if (SwingUtilities.isRightMouseButton (me)) {
			PickRay pickRay = m_RayTracingPanel.createPickRay
					(m_CubeRenderer.canvas, me.getX(), me.getY());
			Point3d eyepos = new Point3d();
			Vector3d ray = new Vector3d();
			pickRay.get(eyepos, ray);
			// Stored so that a later right-drag with Alt can rotate screws by the change between
			// this eye position and the dragged one.
			m_PrevEyepos = eyepos;
		}
		if (m_RayTracingPanel.getRenderingGUIMode() 
				== RenderingGUIMode.VIEW) {
			// Nothing further to do.
		} else {
			// Nothing further to do.
		}
		return returnValue;
	}

	/**
	 * <p>It is invoked when a mouse button is pressed on a component 
	 * and then dragged. This event is fired repeatedly and rapidly 
	 * while the mouse is dragged. 
	 * </p>
	 * <pre>	 
	 * (Note: The mouse coordinates are identified by pixels.)
	 * 
	 *     CUTTING_PLANE_SELECTION_MODE or MEASURE
	 *        * left button -> Move the picked control point
	 *     ADD_SCREW mode
	 *        * right button with Alt -> Rotate the selected screws
	 * </pre>
	 */
	protected boolean handleMouseDragged (MouseEvent me) {
		
		boolean returnValue = false;
		
		if (SwingUtilities.isLeftMouseButton (me)) {
			if (m_RayTracingPanel.getRenderingGUIMode() 
					== RenderingGUIMode.VIEW) {
				return returnValue;
			} else if (m_RayTracingPanel.getRenderingGUIMode() 
					== RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE ||
					m_RayTracingPanel.getRenderingGUIMode() 
					== RenderingGUIMode.MEASURE) {
				if (pickedPoint_ != null) {
					double scaleX = (double)m_RayTracingPanel.m_BufImgWidth
							/ (double)m_RayTracingPanel.trueWidth;
					double scaleY = (double)m_RayTracingPanel.m_BufImgHeight
							/ (double)m_RayTracingPanel.trueHeight;
					// The anchor and the current mouse position are both scaled into buffer pixels
					// and mapped to world space; their difference is the translation for this drag
					// step.
					int xAnchor = (int)(scaleX * m_Anchor.x + 0.5);
					int yAnchor = (int)(scaleY * m_Anchor.y + 0.5);
					int x = (int)(scaleX * me.getX() + 0.5);
					int y = (int)(scaleY * me.getY() + 0.5);
					Vector3d anchor = m_RayTracingPanel.mapScreenPointToWorld(xAnchor, yAnchor);
					Vector3d p = m_RayTracingPanel.mapScreenPointToWorld(x, y);
					pickedPoint_.updateTranslationVector(new Vector3d(p.x-anchor.x, p.y-anchor.y, p.z-anchor.z));
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					// The anchor is moved to the current position so that each drag event adds
					// only the movement since the previous event, not since the press.
					m_Anchor.x = me.getX();
			    	m_Anchor.y = me.getY();
			    	return true;
				}
			} 
		}
		if (SwingUtilities.isRightMouseButton (me)) {
			if (m_RayTracingPanel.getRenderingGUIMode() == RenderingGUIMode.ADD_SCREW) {
				if (me.isAltDown()) {
					PickRay pickRay = m_RayTracingPanel.createPickRay
							(m_CubeRenderer.canvas, me.getX(), me.getY());
					Point3d eyepos = new Point3d();
					Vector3d ray = new Vector3d();
					pickRay.get(eyepos, ray);
					
					// Stays 1.0 for perspective projection; in parallel projection it is the
					// physical screen width divided by the canvas width in pixels, the size of one
					// pixel, which is passed to the rotation.
					double pixRes = 1.0;
					if (m_RayTracingPanel.m_ParallelProjection) {
						double width = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
						Dimension dc = m_CubeRenderer.canvas.getSize();
					    pixRes = width / dc.getWidth(); 
					}
					
					Vector<ControlledOverlay3D> implantScrews = m_CubeRenderer.getSurgeryImplantScrews();
					boolean somethingWasDone = false;
					if (implantScrews != null && implantScrews.size() > 0) {
						for (ControlledOverlay3D implant : implantScrews) {
							if (implant != null && implant.isSelected()) {
								// Every selected screw is rotated by the same eye-position change,
								// so several selected screws turn together.
								implant.rotateCP(eyepos, m_PrevEyepos, ray, pixRes);
								somethingWasDone = true;
							}
						}
					}
					// The previous eye position and the anchor advance only when at least one
					// screw rotated, so without a selection the reference point stays at the
					// press.
					if (somethingWasDone) {
						m_PrevEyepos = eyepos;
						m_Anchor.x = me.getX();
					    m_Anchor.y = me.getY();
						// The chained assignment sets both the Java3D update flag and the return
						// value to true.
						returnValue = m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					}
				}
			}
			
		} 
		return returnValue;
	} 
	
	/**
	 * <p>Picks a plane control point under the mouse in
	 * CUTTING_PLANE_SELECTION_MODE or MEASURE mode.
	 * </p>
	 */
	protected boolean handleMouseMoved (MouseEvent me) {
		
		boolean returnValue = false;
		if (m_RayTracingPanel.getRenderingGUIMode() 
				== RenderingGUIMode.VIEW) {
			return returnValue;     // do nothing for VIEW mode
		} else if (m_RayTracingPanel.getRenderingGUIMode() 
				== RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE ||
				m_RayTracingPanel.getRenderingGUIMode() 
				== RenderingGUIMode.MEASURE){
			
			PickRay pickRay = m_RayTracingPanel.createPickRay
					(m_CubeRenderer.canvas, me.getX(), me.getY());
			
			Point3d eyepos = new Point3d();
			Vector3d ray = new Vector3d();
			pickRay.get(eyepos, ray);
						
		
			// The pick ray's components are rotated (x takes z, y takes x, z takes y) to match the
			// component order that the hit buffer uses, before picking control points.
			Point3d eyepos_new = new Point3d();
			eyepos_new.x = eyepos.z;
			eyepos_new.y = eyepos.x;
			eyepos_new.z = eyepos.y;
			
			Vector3d ray_new = new Vector3d();
			ray_new.x = ray.z;
			ray_new.y = ray.x;
			ray_new.z = ray.y;
			
			// The previous pick is dropped on every move, so pickedPoint_ only ever refers to the
			// point under the current cursor position, or null.
			pickedPoint_ = null;
			pickedPoint_ = m_CubeRenderer.getSurgeryObjects().getPickedPlanePoint(eyepos_new, ray_new, me.isAltDown());
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Only acts on the point found by the latest handleMouseMoved call; returns false and does
	 * nothing when the cursor is not over a control point.
	 */
	public boolean changePickedPointPair(boolean altDown) {
		boolean pointFound = false;
		if (pickedPoint_ != null) {
			pickedPoint_.pointPicked(true, altDown);
			pointFound = true;
		}
		return pointFound;
	}

	/**
	 * <p>
	 * Invoked when a mouse button has been released on a component.
	 * </p>
	 * <pre>
	 * (Note: The mouse coordinates are identified by pixels.)
	 * 
	 * In VIEW mode a right click without dragging and without Alt sets
	 * the COI (Center of Interest) to the hit point and triggers ray tracing.
	 * </pre>
	 */
	protected boolean handleMouseRelesed (MouseEvent me) {
		
		boolean returnValue = false;
		// A release while both buttons are held is ignored entirely.
		if (SwingUtilities.isLeftMouseButton (me) && 
				SwingUtilities.isRightMouseButton (me)) {
			
		} else {
		    // Only a release without dragging counts as a click here, so a right-drag rotation
		    // never moves the centre of interest.
		    if (!m_Dragged) {
		    	if (SwingUtilities.isRightMouseButton (me)) {
					if (m_RenderingPanel.getGUIMode() 
							== RenderingGUIMode.VIEW) {
						if (!me.isAltDown()) {
							// Guards the scale divisions below; a zero component size would
							// otherwise give infinite scales.
							if (m_RayTracingPanel.trueWidth == 0 || m_RayTracingPanel.trueHeight == 0) {
								return returnValue;
							}
							double scaleX = (double)m_RayTracingPanel.m_BufImgWidth
									/ (double)m_RayTracingPanel.trueWidth;
							double scaleY = (double)m_RayTracingPanel.m_BufImgHeight
									/ (double)m_RayTracingPanel.trueHeight;
							// Uses the stored anchor, not the release position; because nothing
							// was dragged, the two differ little if at all.
							int x = (int)(scaleX * m_Anchor.x + 0.5);
							int y = (int)(scaleY * m_Anchor.y + 0.5);								
							
							if (x < 0 || x >= m_RayTracingPanel.m_BufImgWidth) {
								return returnValue;
							}
							
							if (y < 0 || y >= m_RayTracingPanel.m_BufImgHeight) {
								return returnValue;
							}
							
							int offs = 3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1;
							
							if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
								double z = m_RayTracer.m_HitBuffer[offs];
								// A pixel with no hit resets the centre of interest to the origin;
								// a hit sets it to the hit point relative to the data limits,
								// using the same rotated buffer order as elsewhere.
								if (Double.isNaN(z)) {
									m_RayTracingPanel.m_COI.x = 0;
									m_RayTracingPanel.m_COI.y = 0;
									m_RayTracingPanel.m_COI.z = 0;							
								} else {
									m_RayTracingPanel.m_COI.x = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 2] - m_Data.m_XLimit;
									m_RayTracingPanel.m_COI.y = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 0] - m_Data.m_YLimit;
									m_RayTracingPanel.m_COI.z = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1] - m_Data.m_ZLimit;
								}		
								// Requests a new ray trace so the view is re-rendered around the
								// new centre of interest.
								m_RayTracingPanel.m_NeedToTrace = true;
					    		returnValue = true;
					    	}
						}
					}
		    	} else if (SwingUtilities.isLeftMouseButton (me)) {
		    		returnValue = false;   
					if (m_RayTracingPanel.getRenderingGUIMode() 
							== RenderingGUIMode.VIEW) {
						return returnValue;
					}
				}
		    }
		}
		return returnValue;
	}
	

	/**
	 * <p>Invoked when the mouse wheel is rotated.
	 * </p>
	 */
	protected boolean handleMouseWheelMoved (MouseEvent me) {
		// do nothing
		return false;
	}
	
	/**
	 * <p>Invoked when a mouse button has been clicked (pressed and released) on a component.
	 * </p><pre>
	 * (Note: The mouse coordinates are identified by pixels.)
	 * 
	 * In MEASURE mode a left click with no picked control point adds an
	 * anatomical landmark at the hit point. Clicks are ignored in ADD_SCREW mode.
	 * </pre>
	 */
	protected boolean handleMouseClicked (MouseEvent me) {
		
		// Clicks are ignored in ADD_SCREW mode because screws are added on press; this keeps a
		// single Alt-click from also being handled as a click.
		if (m_RayTracingPanel.getRenderingGUIMode() 
				== RenderingGUIMode.ADD_SCREW) {
			return false;
		}
		if (SwingUtilities.isLeftMouseButton (me)) {
			
			double scaleX = (double)m_RayTracingPanel.m_BufImgWidth
					/ (double)m_RayTracingPanel.trueWidth;
			double scaleY = (double)m_RayTracingPanel.m_BufImgHeight
					/ (double)m_RayTracingPanel.trueHeight;
			int x = (int)(scaleX * me.getX() + 0.5);
			int y = (int)(scaleY * me.getY() + 0.5);								
			
			if (x < 0 || x >= m_RayTracingPanel.m_BufImgWidth) {
				return true;
			}
			
			if (y < 0 || y >= m_RayTracingPanel.m_BufImgHeight) {
				return true;
			}
			
			int offs = 3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1;
			
			if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
				double z = m_RayTracer.m_HitBuffer[offs];
				Point3d hitPoint = new Point3d();
				int index = 0;
				RayTracerData bone = null;
						
				// Clicking empty background still returns true, so the click counts as handled
				// even though nothing changes.
				if (Double.isNaN(z)) {
					// This is a fake hit point.
					return true;
				} else {
					index = m_RayTracer.m_IndexBuffer[y * m_RayTracingPanel.m_BufImgWidth + x];
					bone = m_SegmentData.get(index);
				}
									
				hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 2];
				hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 0];
				hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_RayTracingPanel.m_BufImgWidth + x) + 1];
				// A landmark is added only when no control point is under the cursor, so a click
				// that lands on a plane point never also places a landmark.
				if (m_RenderingPanel.getGUIMode() == RenderingGUIMode.MEASURE && 
					pickedPoint_ == null) {
					Matrix4d headOrientationInJ3D = new Matrix4d();
					headOrientationInJ3D.setIdentity();
					if (m_CephContainer.getHeadOrientationInWorld() != null){
						headOrientationInJ3D = new Matrix4d(m_CephContainer.getHeadOrientationInWorld());
					}
					// As with screws, the hit point is converted from world to head-local
					// coordinates before the landmark is stored.
					headOrientationInJ3D.invert();
					headOrientationInJ3D.transform(hitPoint);
					m_RenderingPanel.addAnatomicalLandmark("SU", hitPoint);
					return true;
				}else{
					// Any other left click on bone only marks the Java3D scene for update.
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				}
			}
		}
		return false;
	}

	

	/**
	 * Derives a screw orientation from the surface normals stored in the ray tracer's normal
	 * buffer for the 3x3 pixel block around (x, y).
	 */
	public Matrix4d getScrewOrientationOnBySurfaceNormal(int x, int y) {
		//  get surface normal vectors around the window position
		
		
		ArrayList<Vector3f> normals = new ArrayList<Vector3f>();
		for (int i = x-1;  i <= x +1; i++){
			for (int j = y-1; j<=y+1; j++){
				// Negative coordinates and offsets past the end of the buffer are skipped, so
				// blocks at the image border use fewer normals.
				if (i < 0 || j < 0)
					continue;
				
				int offset = j * m_RayTracingPanel.m_BufImgWidth + i;
				if (offset >= m_RayTracer.m_NormalBuf.length){
					continue;
				}
				Vector3f normal = m_RayTracer.m_NormalBuf[offset];
				normals.add(normal);
			}
		}
		// Get normal vector
		Vector3f normal = new Vector3f();
		if (normals.size() > 0){
			normal = normals.get(0);
			// This is a running pairwise average, not a plain mean: each step halves the weight of
			// earlier normals, so normals a, b, c give a/4 + b/4 + c/2.
			for (int n = 1; n < normals.size(); n ++){
				Vector3f nextNormal = normals.get(n);
				float newX = (normal.x + nextNormal.x)/2;
				float newY = (normal.y + nextNormal.y)/2;
				float newZ = (normal.z + nextNormal.z)/2;
				normal = new Vector3f(newX, newY, newZ);
			}
		}
		normal.normalize();
		
		
		
		// get z axis
		Vector3f axisZ = new Vector3f(0,0,1);
		axisZ.normalize();
		
		//  get a perpendicular axis
		Vector3f perpendicularAxis = new Vector3f();
		// The axis is perpendicular to both the normal and +Z. A rotation about normal x Z by the
		// angle between them turns the normal onto +Z.
		perpendicularAxis.cross(normal, axisZ);
		perpendicularAxis.normalize();
		
		//  get rotation angle between axis
		double turnAngleRad = normal.angle(axisZ);
		
		//  rotation 4d to turn z axis to the normal
		AxisAngle4d rotation4d = new AxisAngle4d(perpendicularAxis.x,
										perpendicularAxis.y, 
										perpendicularAxis.z,
										turnAngleRad);
		
		//  get screw orientation matrix
		Matrix4d angleMat = new Matrix4d();
		angleMat.setIdentity();
		// setRotation fills only the upper 3x3 part, so the identity set just before leaves the
		// matrix with no translation.
		angleMat.setRotation(rotation4d);
		
		return angleMat;
	}

	/**
	 * Builds a screw orientation from the current viewing ray instead of the surface, so the screw
	 * points along the line of sight into the bone.
	 */
	public Matrix4d getScrewOrientationFromViewingDirection(Matrix4d headOrientationInJ3D){
		
		Matrix4d orientation = new Matrix4d(headOrientationInJ3D);
		// The copy is inverted so the caller's matrix stays untouched; this lets
		// handleMousePressed invert its own matrix afterwards for the hit point.
		orientation.invert();
		Vector3f normal = new Vector3f(m_RayTracingPanel.getRay());
		// Transforming a vector ignores the matrix's translation, so only the head rotation is
		// removed from the viewing direction.
		orientation.transform(normal);
		// Flipped so the vector points back toward the viewer, i.e. out of the surface that was
		// hit.
		normal.scale(-1);
		normal.normalize();

		// get z axis
		Vector3f axisZ = new Vector3f(0,0,1);
		axisZ.normalize();
		
		// Returns the rotation that SurgeryMath computes for the pair (flipped view direction,
		// +Z).
		Matrix4d rotation = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(normal, axisZ);
		
		return rotation;
	}
}
