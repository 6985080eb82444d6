/*
 * Renders a 3D volume in a Swing panel and turns mouse drags into view changes, holding the
 * camera, cutter, light and center-of-interest state that the rendering reads on each repaint. The
 * drag handler changes this state, stops the timer and waits for the worker threads before editing
 * anything, then sets the m_NeedTo* and m_FastRendering flags and calls repaint. initUsedData
 * swaps the mouse listeners and saves or restores the camera when the module changes between
 * superimpose, segment (surgery or ceph) and plain viewing. Helper methods map screen pixels,
 * world coordinates and voxel indices onto each other through m_Data and m_ImagePlane.
 */
package torrotor.renderer;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.media.j3d.PickRay;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.surgery.RotationTool2D;
import torrotor.surgery.SurgeryUI;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxMatrixUtils;
import sellemex.types.CBoneSegment;
import sellemex.types_3d.Constant3D;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener{

	// FIELDS
	private ImageController m_Controller;
	/**
	 * Read only in the Shift+Alt/Ctrl drag branch, which is skipped while it is null.
	 */
	CubeRenderer m_CubeRenderer;

	private RendererPanelRT m_RenderingPanel = null;
	private RayTracer m_RayTracer;
	private J3DPanelRT m_J3DPanel;
	public boolean m_UseJ3DRendering = true;
	private RayTracerData m_Data = null;
	/**
	 * In superimpose mode the entry at index 1 takes on the threshold of m_Data, so it must hold
	 * at least two entries for that copy to happen.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	/**
	 * In segment mode every entry takes on the threshold of m_Data, and the first entry's
	 * threshold is what getThreshold reports.
	 */
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();
	public boolean m_IsCephDialog = false;
	public boolean m_IsSuperimpose = false;

	public boolean m_UseCBoneSegments = false;

	/**
	 * Any change through setRendMode also asks for a new trace and a surface redraw.
	 */
	public int m_RendMode = 2;

	public boolean m_FastRendering = false; // If true, use the fast preview rendering.
	public boolean m_DoPreview = true; // Set true to preview while turning.
	/**
	 * Value 2 makes a left drag move the light direction and blocks every camera and cutter change
	 * in the drag handler.
	 */
	public int m_LightMode = 0;
	public boolean m_NeedToDrawSurface = false;

	// This tells if traces have to be created or a Java3D update suffices
	public boolean m_NeedToTrace = false;

	public boolean m_NeedToUpdateJava3D = true;

	public Vector4d m_COI;
	public Vector4d m_OldCOI = new Vector4d(0,0,0,1); // COI saved when switching into superimpose or segment mode
	public Vector4d m_CenterCOI = new Vector4d(0,0,0,1); // Used to go into superimpose or segment mode at center, and not at former scroll position

	/** Viewing angle vector tilt */
	protected double m_Tilt = .0;
	/** Viewing angle vector pan */
	protected double m_Pan = -0.5*Math.PI;

	/** Rotation of the camera around its viewing axis*/
	protected double m_CameraRoll = 0.0;
	protected double m_OldRoll = 0.0;

	/** lightDirection*/
	protected double m_LightPan;
	protected double m_LightTilt;

	/** cutter limits */
	double m_MinCut;
	/**
	 * The drag handler clamps m_Cutter so it never rises above m_MinCut and never drops below
	 * m_MaxCut.
	 */
	double m_MaxCut;
	public int m_VoxelTraceCount = 6;

	/** Handling for cutter */
	protected double	   m_Cutter = .0;
	/**
	 * Only the translation column (m03, m13, m23) is read, as the center of the image plane in
	 * mapScreenPointToWorld.
	 */
	protected Matrix4d       m_ImagePlane;
	protected double         m_MaxRealSize;

	protected int m_BufImgWidth;
	protected int m_BufImgHeight;

	/** Image plane width */
	double m_ImgPlaneWidth = 110.0;

	public PanelMouseListener m_PanelMouseListener;
	public MouseListenerRenderingSurgery m_SurgeryMouseListener;


	private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
	private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;

	/**
	 * When set, the next shape drag only brings back full-quality rendering and resets the anchor
	 * point before it clears the flag.
	 */
	private boolean m_Wheeled = false;
	private boolean m_AllowControlling = true;

	private Timer m_Timer;
	SurgeryUI m_surgeryUI;
	private RotationTool2D rotationTool_;
	
	private MouseListenerRendering.RenderingGUIMode m_GUIMode = MouseListenerRendering.RenderingGUIMode.VIEW;

	/**
	 * Applies one drag step and returns pHold moved to the current mouse position, so the caller's
	 * next delta starts from here. The conditions overlap, but each step that runs resets pHold,
	 * so a later step that matches in the same call sees zero movement.
	 */
	public Point handleMPRMouseDrag(	UserActionAdapter mouseEvent, Point pHold) {
		if(m_CubeRenderer != null && mouseEvent.isShiftDown() && (mouseEvent.isAltDown()||mouseEvent.isControlDown()) ) {
			if( m_Wheeled ) {
				m_FastRendering = false;
				m_NeedToUpdateJava3D = true;
				m_NeedToTrace = true;
				m_Timer.stop();
				pHold.x = mouseEvent.getX();
				pHold.y = mouseEvent.getY();
				repaint();
				m_Wheeled = false;
				return pHold;
			}
			// The worker threads must finish and the timer must stop before shape or view state
			// changes under a trace that is still running.
			waitThreadsToFinish();
			m_Timer.stop();
			m_NeedToTrace = false;
			m_NeedToDrawSurface = false;
			m_NeedToUpdateJava3D = true;
			m_FastRendering = false;
			boolean controlling = m_AllowControlling;
			if(controlling) {
				PickRay r = createPickRay( m_CubeRenderer.canvas,
						mouseEvent.getX(),
						mouseEvent.getY());
				Point3d p = new Point3d();
				Vector3d vd = new Vector3d();
				r.get(p, vd);
				createPickRay( m_CubeRenderer.canvas,
						pHold.x,
						pHold.y);
				Point3d p2 = new Point3d();
				Vector3d vd2 = new Vector3d();
				r.get(p2, vd2);
				double pixRes;
				double v;
				Dimension d;
				v = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
				d = m_CubeRenderer.canvas.getSize();
				// Physical screen width divided by canvas width in pixels gives the physical size
				// of one pixel, which translateCP uses to turn the ray difference into a move.
				pixRes = v/d.getWidth();
				Vector<ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
				int px = pHold.x - mouseEvent.getX();
				// Screen y grows downward, so it is negated to make an upward drag positive.
				int py = -1 * (pHold.y - mouseEvent.getY());
				if(ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING){
					for(int i=0; i < controlledShapes.size(); i++) {
						if(controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
							if(m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
								controlledShapes.get(i).rotateBottomControlPoint( p, vd );
							} else if ( m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
								controlledShapes.get(i).rotateTopControlPoint( p, vd);
							} else if ( m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
								controlledShapes.get(i).translateCP( p, p2, vd, pixRes );
							}
						}
					}
				} else {
					for(int i=0; i < controlledShapes.size(); i++) {
						if(controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
							if(mouseEvent.isLeftDown()) {
								controlledShapes.get(i).translatePixels(px, py, m_AxisDragDirection);
							} else {
								controlledShapes.get(i).rotatePixels(px, py, m_AxisDragDirection);
							}
						}
					}
				}
			}
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
			repaint();
			return pHold;
		}

		// Rolling the camera
		if( !mouseEvent.isLeftDown() && mouseEvent.isRightDown() && mouseEvent.isControlDown() ) {
			waitThreadsToFinish();
			m_Timer.stop();
			// counterclockwise.
			m_CameraRoll -= (short)( pHold.x - mouseEvent.getX() ) * 0.22 * Math.PI/180.0;

			if( m_LightMode != 2 ) {
				if( m_DoPreview ) {
					m_FastRendering = true;
				}
			}
			repaint();
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
		}

		// Returns before the cutter, translation and rotation steps, so in this mode a drag can
		// only move the light.
		if(m_LightMode == 2) { // light mode 2 only moves the light direction
			m_NeedToTrace = false;
			m_NeedToDrawSurface = true;

			if( mouseEvent.isLeftDown() && !mouseEvent.isRightDown() ) {
				m_Timer.stop();
				// counterclockwise.
				m_LightPan  -= (short)( pHold.x - mouseEvent.getX() ) * 0.22 * Math.PI/180.0;
				m_LightTilt += (short)( pHold.y - mouseEvent.getY() ) * 0.22 * Math.PI/180.0;
				repaint();
				pHold.x = mouseEvent.getX();
				pHold.y = mouseEvent.getY();
			}
			return pHold;
		}

		m_NeedToTrace = true;

		// Moving the cutter
		if( ((!mouseEvent.isLeftDown() && mouseEvent.isRightDown()) || (mouseEvent.isLeftDown() && mouseEvent.isShiftDown()))
				&& m_LightMode != 2 ) {
			m_NeedToTrace = true;
			if( m_DoPreview ) {
				m_FastRendering = true;
			}
			waitThreadsToFinish();
			m_Timer.stop();
			// Cutter moves 0.1 per pixel: a 20-pixel downward drag adds 2.0 before the clamp.
			m_Cutter += .1*(mouseEvent.getY()-pHold.y);
			if( m_Cutter > m_MinCut ) m_Cutter = m_MinCut;
			if( m_Cutter < m_MaxCut ) m_Cutter = m_MaxCut;
			if(m_UseJ3DRendering) {
				if(m_J3DPanel != null) {
					// Past -1 the front clip plane follows the cutter minus 0.1. For example, a
					// cutter of -3 gives a clip distance of 2.9, and any value of -1 or more keeps
					// the distance at 1.0.
					if(m_Cutter >= -1.0) {
						m_J3DPanel.setFrontClipDistance(1.0);
					} else {
						m_J3DPanel.setFrontClipDistance(-m_Cutter-0.1);
					}
				}
			}

			if(m_Controller != null) {
				m_Controller.setRendCut(m_Cutter);
			}
			repaint();
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
		}

		// Translating the center of interest
		if( (mouseEvent.isLeftDown() && mouseEvent.isAltDown() ) || (mouseEvent.isLeftDown() && mouseEvent.isRightDown())  ) {
			waitThreadsToFinish();
			m_Timer.stop();
			// With the default width of 110 the factor is 0.33, so a 10-pixel drag moves the
			// center of interest by 3.3 units.
			double factor = ((m_ImgPlaneWidth/100)*0.3);
			double dtx = pHold.x - mouseEvent.getX();
			double dty = -1 * (pHold.y - mouseEvent.getY());
			dtx *= factor;
			dty *= factor;

			Matrix4d translator = new Matrix4d();
			translator.setIdentity();
			// Only the rotation part of translator is read below, and the translation column
			// leaves those entries unchanged.
			translator.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1);

			translator.mul(RxMatrixUtils.rotateZ(m_Pan, null));
			translator.mul(RxMatrixUtils.rotateY(m_Tilt, null));

			// Columns 1 and 2 of the pan-then-tilt rotation are the camera's horizontal and
			// vertical axes, so the pixel delta moves the center of interest within the view
			// plane.
			m_COI.x += translator.m01*dtx + translator.m02*dty;
			m_COI.y += translator.m11*dtx + translator.m12*dty;
			m_COI.z += translator.m21*dtx + translator.m22*dty;

			if( m_DoPreview ) {
				m_FastRendering = true;
			}
			if(m_Controller != null) {
				Vector3d v = m_Controller.getRendTranslation();
				// The controller stores the translation negated and divided by m_MaxRealSize: a
				// COI x of 11 with a size of 110 is stored as -0.1.
				v.x = -m_COI.x / (m_MaxRealSize);
				v.y = -m_COI.y / (m_MaxRealSize);
				v.z = -m_COI.z / (m_MaxRealSize);
				m_Controller.setRendTranslation(v);
			}
			repaint();
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
		}

		// Rotating the view
		if( mouseEvent.isLeftDown() && !mouseEvent.isRightDown() && !mouseEvent.isControlDown() ) {
			waitThreadsToFinish();
			m_Timer.stop();
			// Uses the same 0.22 degrees per pixel as the roll step; horizontal drags change pan
			// and vertical drags change tilt.
			m_Pan  += (short)( pHold.x - mouseEvent.getX() ) * 0.22 * Math.PI/180.0;
			m_Tilt += (short)( pHold.y - mouseEvent.getY() ) * 0.22 * Math.PI/180.0;
			if( m_LightMode != 2 ) {
				if( m_DoPreview ) {
					m_FastRendering = true;
				}
			}
			if(m_Controller != null) {
				m_Controller.setRendRotation(m_Pan);
				m_Controller.setRendTilt(m_Tilt);
			}
			repaint();
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
		}
		return pHold;
	}

	public int[] getPseudoLUT() { if(m_Data == null) return null; return m_Data.m_PseudoLUT;}

	public void setThresholdMarked(boolean marked) { if(m_Data != null) m_Data.m_ThresholdMarked = marked; }
	/**
	 * -1 is also the field's starting value, so the stored previous threshold reads as unset after
	 * a new threshold.
	 */
	public void setThreshold(int threshold) { if(m_Data != null) { m_Data.m_Threshold = threshold; m_OldThreshold = -1; } }
	public void setThresholdColor(int thresholdColor) { if(m_Data != null) m_Data.m_ThresholdColor = thresholdColor; }
	public void setThresholdFaint(boolean faint) { if(m_Data != null) m_Data.m_ThresholdFaint = faint; }
	public void setThresholdTransparency(double transparency) { if(m_Data != null) m_Data.m_ThresholdTransparency = transparency; }

	/**
	 * Segment mode reports the threshold of the first segment; this works because initUsedData
	 * copies m_Data's threshold into every segment.
	 */
	public int    getThreshold() { if(m_Data == null) return 1250; if(m_UseCBoneSegments && !m_SegmentData.isEmpty()) { return m_SegmentData.get(0).m_Threshold; } else return m_Data.m_Threshold; }
	public int    getThreshold2() { if(m_Data == null) return 0; return m_Data.m_Threshold2; }
	public int    getThresholdColor() { if(m_Data== null) return 16755370; return m_Data.m_ThresholdColor; }
	public boolean  getThresholdFaint() { if(m_Data == null) return false; return m_Data.m_ThresholdFaint; }
	public double getThresholdTransparency() { if(m_Data == null) return 0.5; return m_Data.m_ThresholdTransparency; }

	public RayTracerData getRayTracerData() {return m_Data;}
	public short[][] getData() { if(m_Data == null) return null; return m_Data.m_Data; }
	public Thread[] getWorkerThreads() { return m_RayTracer.workerThreads; }
	public Worker[] getWorkers() { return m_RayTracer.workers; }
	public void resetData() { if(m_Data != null) { m_Data.m_Data = null; m_Data.m_SmallData = null; m_Data.m_SSmallData = null; } }

	public void setRendMode(int rm) { m_RendMode = rm; m_NeedToTrace = true; m_NeedToDrawSurface = true; }
	public int getRendMode() { return m_RendMode; }

	public void setVoxelTraceCount(int vc) { m_VoxelTraceCount = vc; }
	public int getVoxelTraceCount() { return m_VoxelTraceCount; }

	public short[] getGrayBuffer() { return m_RayTracer.m_GrayBuffer; }

	/**
	 * Superimpose takes priority; surgery or ceph keys turn on segment mode, and every other key
	 * leaves all three flags false, which means plain viewing.
	 */
	public void setSelectedModule(String tmp) {
		m_IsCephDialog = false;
		m_IsSuperimpose = false;
		m_UseCBoneSegments = false;
		if(Constant3D.keyOfSuperimpose(tmp)) {
			m_IsSuperimpose = true;
		} else if(Constant3D.keyOfSurgery(tmp) || Constant3D.keyOfCeph(tmp)) {
			m_UseCBoneSegments = true;
		}
		m_RenderingPanel.showBigIconButtons(Constant3D.keyOfSurgery(tmp));
		initUsedData();
	}

	public void setTransparentVolume(boolean transparentVolume) {
		m_J3DPanel.setDrawMaskTransparency(transparentVolume);
		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		repaint();
	}

	public void setRotationTool2D(RotationTool2D rotationTool2D) {
		rotationTool_ = rotationTool2D;
	}
	
	/**
	 * Every mouse listener is removed first, so exactly one listener set stays attached after each
	 * call, whatever mode was active before.
	 */
	public void initUsedData() {
		MouseListener mouseList[] =  getMouseListeners();
		for(MouseListener list : mouseList) {
			removeMouseListener(list);
		}
		MouseMotionListener[] mouseMotionList = getMouseMotionListeners();
		for(MouseMotionListener list : mouseMotionList) {
			removeMouseMotionListener(list);
		}
		MouseWheelListener[] mouseWheeList = getMouseWheelListeners();
		for(MouseWheelListener list : mouseWheeList) {
			removeMouseWheelListener(list);
		}
		
		if(m_IsSuperimpose) {
	
			if(m_COI != null) {
				// The current COI is saved before centering, so the plain-view branch can restore
				// it later.
				m_OldCOI.set(m_COI);
				m_COI.set(m_CenterCOI);
				waitThreadsToFinish();
				if(m_RTData.size() > 1) {
					// A marked threshold is cleared and marking is run again before the second
					// dataset takes on the main threshold, and this needs m_Data to be non-null.
					if(m_RTData.get(1).m_MarkedThreshold > 0) {
						m_RTData.get(1).m_MarkedThreshold = 0;
						m_RTData.get(1).markThreshold();
					}
					m_RTData.get(1).m_Threshold = m_Data.m_Threshold;
				}
			}
			addMouseListener(m_PanelMouseListener);
			addMouseMotionListener(m_PanelMouseListener);
			addMouseWheelListener(m_PanelMouseListener);
		} else if(m_UseCBoneSegments){
			if(m_COI != null) {
				m_OldCOI.set(m_COI);
				m_COI.set(m_CenterCOI);
			}
			// Segment mode always starts with zero roll; the previous roll is kept in m_OldRoll
			// and restored when plain viewing comes back.
			m_OldRoll = m_CameraRoll;
			m_CameraRoll = 0f;
			m_Controller.setRendRoll(m_CameraRoll);
	
			addMouseListener(m_SurgeryMouseListener);
			addMouseMotionListener(m_SurgeryMouseListener);
			addMouseWheelListener(m_SurgeryMouseListener);
	
			waitThreadsToFinish();
			if(m_SegmentData.size() > 0) {
				for(RayTracerData data : m_SegmentData) {
					if(data.m_MarkedThreshold > 0) {
						data.m_MarkedThreshold = 0;
						data.markThreshold();
					}
					data.m_Threshold = m_Data.m_Threshold;
				}
			}
		} else {
			if(m_OldCOI != null) {
				if(m_COI != null) {
					m_COI.set(m_OldCOI);
				}
			}
			m_CameraRoll = m_OldRoll;
			m_Controller.setRendRoll(m_CameraRoll);
	
			addMouseListener(m_PanelMouseListener);
			addMouseMotionListener(m_PanelMouseListener);
			addMouseWheelListener(m_PanelMouseListener);
		}
		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		repaint();
	}

	public void setRenderingGUIMode(MouseListenerRendering.RenderingGUIMode rm) {
		m_GUIMode = rm;
	}

	public MouseListenerRendering.RenderingGUIMode getRenderingGUIMode() {
		return m_GUIMode;
	}

	public void resetRenderingGUIMode() {
		m_GUIMode = MouseListenerRendering.RenderingGUIMode.VIEW;
	}

	public boolean changePickedPointPair(boolean add) {
		return m_SurgeryMouseListener.changePickedPointPair(add);
	}

	public Vector3d mapScreenPointToWorld(int x, int y) {
		// Integer division runs before the conversion to double, so an odd width such as 221 gives
		// a half-width of 110.
		double w2 = m_BufImgWidth/2;
		double h2 = m_BufImgHeight/2;
		double pixelSize = m_ImgPlaneWidth/m_BufImgWidth;

		Point3d p = new Point3d();
		// Scaling
		p.x = m_ImagePlane.m03;
		// With a buffer 220 pixels wide and a plane width of 110, each pixel is 0.5 units, so x =
		// 0 lies 55 units left of the plane center.
		p.y = m_ImagePlane.m13 + (x-w2)*pixelSize; // Horizontal position on the image plane
		p.z = m_ImagePlane.m23 + (h2-y)*pixelSize; // Vertical position on the image plane
		// Rotation
		Matrix4d M = m_Data.computeRotOp(null);
		double xx = M.m00*p.x + M.m01*p.y + M.m02*p.z;
		double yy = M.m10*p.x + M.m11*p.y + M.m12*p.z;
		double zz = M.m20*p.x + M.m21*p.y + M.m22*p.z;
		p.x = xx; p.y = yy; p.z = zz;
		//Translation
		Vector4d vOffset = m_Data.computeOffsetVector();
		p.x += vOffset.x;
		p.y += vOffset.y;
		p.z += vOffset.z;
		return new Vector3d(p.x, p.y, p.z);
	}

	/**
	 * Returns the normalized vector pointing from the camera toward the center of interest.
	 */
	public Vector3d getRay() {
		// The offset vector from m_Data stands for the center of interest, and the ray runs from
		// m_EYE toward it.
		Vector4d COI = m_Data.computeOffsetVector();
		Vector3d ray = new Vector3d();
		ray.x = COI.x - m_Data.m_EYE.x;
		ray.y = COI.y - m_Data.m_EYE.y;
		ray.z = COI.z - m_Data.m_EYE.z;
		ray.normalize();
		return ray;
	}

	public Point3d getWorldPointAsVoxelPoint(Point3d p) {
		Point3d pm = new Point3d(p);
		// Divides by the voxel size and then flips z against m_VoxelsZ. For example, with a size
		// of 0.2 and 400 slices, z = 20 becomes 100 and then 300.
		pm.scale(1.0/m_Data.m_VoxelSize);
		// need to flip in z
		pm.z = (float) (m_Data.m_VoxelsZ - pm.z);
		return pm;
	}

	/**
	 * Reverses getWorldPointAsVoxelPoint, flipping first and then scaling: z = 300 becomes 100 and
	 * then 20. The float casts can lose precision.
	 */
	public Point3d getVoxelPointAsJ3DPoint(Point3d p) {
		Point3d pmm = new Point3d(p);
		pmm.z = (float) m_Data.m_VoxelsZ - pmm.z;
		pmm.scale ((float)m_Data.m_VoxelSize);
		return pmm;
	}


	int m_OldThreshold = -1;

	public void setSurgeryUI(SurgeryUI surgeryUI) {
		m_surgeryUI = surgeryUI;
	}

	@Override
	public void segmentTransformChanged(CBoneSegment segment) {
		// Segment transform events are ignored outside segment mode; inside it, the landmarks and
		// root points refresh before the segment's orientation is updated.
		if(m_UseCBoneSegments) {
			m_RenderingPanel.updateAnatomicLandmarks(false);
			m_RenderingPanel.updateRootPoints(false);
			updateSegmentOrientationRecursively(segment, true);
		}
	}
}
