/*
 * Builds a movable coordinate-system node for a 3D scene: a transform group holding a switch whose
 * children are an optional rotation gimbal and one to three grid planes. Both constructors create
 * the switch, add the enabled parts and show all of them, then wrap this node in a detachable
 * branch group that callers fetch and attach to their scene. Visibility and point input go to the
 * grid planes. Picking, rotating and translating calls pass straight to the gimbal, which receives
 * this node as its target.
 */
package torrotor.tools;

import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import torrotor.tools.RotationTool3D.PickedAxis;

public class CoordinateSystem extends TransformGroup{
	/**
	 * Camera transform group, handed unchanged to the gimbal and to every grid plane.
	 */
	private TransformGroup m_CameraTfxGrp;
	private Transform3D m_CoordinateSystemTfx;
	private BranchGroup m_CoordinateSystemBranchGroup;
	private Switch m_CoordinateSystemSwitch;
	private Switch m_PointSwitch;
	private boolean m_GimbalEnabled = false;
	private boolean m_XPlaneEnabled = false;
	private boolean m_YPlaneEnabled = false;
	private boolean m_ZPlaneEnabled = false;
	private RotationTool3D m_Gimbal;
	private GridPlane m_GridPlaneX;
	private GridPlane m_GridPlaneY;
	private GridPlane m_GridPlaneZ;
	/**
	 * Starts true and is later set only through updatePlaneVisibility.
	 */
	private boolean m_IsPlaneVisible = true;
	/**
	 * Stays false unless a gimbal exists, because setMovable ignores calls without one.
	 */
	private boolean m_IsMovable = false;
	private  double m_Width;
	private  double m_Height;

	
	/**
	 * Gimbal and plane sizes come from width. For example, width 100 gives a gimbal radius of 100
	 * / 2 * 1.3 = 65 and a thickness of 50.
	 */
	public CoordinateSystem(View view, Canvas3D canvas,TransformGroup cameraTfxGrp,double width, double height,boolean enableGimbal,boolean enableXPlane,boolean enableYPlane,boolean enableZPlane){
		m_CameraTfxGrp = cameraTfxGrp;
		m_Width = width;
		m_Height = height;
		m_GimbalEnabled = enableGimbal;
		m_XPlaneEnabled = enableXPlane;
		m_YPlaneEnabled = enableYPlane;
		m_ZPlaneEnabled = enableZPlane;
		m_CoordinateSystemSwitch = new Switch(Switch.CHILD_ALL);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		
		this.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		this.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		this.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		this.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		
		// The switch is added before its own children, so every part moves with this node's
		// transform.
		this.addChild(m_CoordinateSystemSwitch);
		
		if (m_GimbalEnabled) {
			float radius = (float) (m_Width / 2d * 1.3d);
			float thickness = (float) (m_Width / 2d);
			m_Gimbal = new RotationTool3D(this, view, canvas,m_CameraTfxGrp, radius, thickness, false, false, false);
			m_CoordinateSystemSwitch.addChild(m_Gimbal);
		}

		if (m_XPlaneEnabled) {
			m_GridPlaneX = new GridPlane(this, m_CameraTfxGrp, "X", true, m_Width, m_Height, true);
			m_CoordinateSystemSwitch.addChild(m_GridPlaneX.getGridPlaneSwitch());
		}
		if (m_YPlaneEnabled) {
			m_GridPlaneY = new GridPlane(this, m_CameraTfxGrp, "Y", true, m_Width, m_Height, true);
			m_CoordinateSystemSwitch.addChild(m_GridPlaneY.getGridPlaneSwitch());
		}
		if (m_ZPlaneEnabled) {
			m_GridPlaneZ = new GridPlane(this, m_CameraTfxGrp, "Z", true, m_Width, m_Height, true);
			m_CoordinateSystemSwitch.addChild(m_GridPlaneZ.getGridPlaneSwitch());
		}

		
		
		// Turns on a mask bit for each child added so far. With a gimbal and X and Z planes there
		// are three children, so bits 0 to 2 are set and all three are drawn.
		BitSet mask = m_CoordinateSystemSwitch.getChildMask();
		mask.set(0, m_CoordinateSystemSwitch.numChildren());
		m_CoordinateSystemSwitch.setChildMask(mask);
		
		m_CoordinateSystemBranchGroup  = new BranchGroup();
		m_CoordinateSystemBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		m_CoordinateSystemBranchGroup.setCapability(18);
		// The branch group owns this node and is compiled only after all children exist, so
		// callers must attach the branch group rather than this node.
		m_CoordinateSystemBranchGroup.addChild(this);
		m_CoordinateSystemBranchGroup.compile();
	}

	/**
	 * Builds a gimbal with a fixed radius of 40 and thickness of 50, whatever the width is. It
	 * always adds a Z grid plane but leaves the three plane-enabled flags false.
	 */
	public CoordinateSystem(View view, Canvas3D canvas,TransformGroup cameraTfxGrp, double width, double height,boolean enableGimbal) {
		m_CameraTfxGrp = cameraTfxGrp;
		m_GimbalEnabled = enableGimbal;
		m_Width = width;
		m_Height = height;
		m_CoordinateSystemSwitch = new Switch(Switch.CHILD_ALL);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CoordinateSystemSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		this.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		this.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		this.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		this.setCapability(TransformGroup.ALLOW_CHILDREN_READ);

		this.addChild(m_CoordinateSystemSwitch);
		if (m_GimbalEnabled) {
			m_Gimbal = new RotationTool3D(this, view, canvas,m_CameraTfxGrp, 40.0, 50.0, false, false, false);
			m_CoordinateSystemSwitch.addChild(m_Gimbal);
		}
		m_GridPlaneZ = new GridPlane(this, m_CameraTfxGrp, "Z", false, m_Width, m_Height, true);
		m_CoordinateSystemSwitch.addChild(m_GridPlaneZ.getGridPlaneSwitch());

		
		BitSet mask = m_CoordinateSystemSwitch.getChildMask();
		mask.set(0, m_CoordinateSystemSwitch.numChildren());
		m_CoordinateSystemSwitch.setChildMask(mask);
		
		m_CoordinateSystemBranchGroup  = new BranchGroup();
		m_CoordinateSystemBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		m_CoordinateSystemBranchGroup.setCapability(18);
		
		
		m_CoordinateSystemBranchGroup.addChild(this);
		m_CoordinateSystemBranchGroup.compile();
	}
	/**
	 * Has no effect when no gimbal was built, so isMovable then stays false.
	 */
	public void setMovable(boolean selected){
		if(m_Gimbal!=null){
			m_IsMovable = selected;
		}
	}
	/**
	 * Hiding the planes also clears the movable flag, so a hidden system cannot be dragged.
	 * Showing them leaves that flag alone.
	 */
	public void updatePlaneVisibility(boolean selected){
		m_IsPlaneVisible = selected;
		if(!selected){
			setMovable(false);
		}
		if(m_GridPlaneX!=null){
			m_GridPlaneX.updateGridPlaneVisibility(selected);
		}
		if(m_GridPlaneY!=null){
			m_GridPlaneY.updateGridPlaneVisibility(selected);
		}
		if(m_GridPlaneZ!=null){
			m_GridPlaneZ.updateGridPlaneVisibility(selected);
		}
	}
	/**
	 * Only the Z plane collects points. Once it reports a count of 3, the planes are made visible;
	 * other counts change nothing here.
	 */
	public void addPoint(Point3d p){
		if(m_GridPlaneZ!=null){
			int count = m_GridPlaneZ.addPoint(p);
			if(count==3){
				updatePlaneVisibility(true);
			}
		}
	}
	public boolean isXPlaneEnabled(){
		return m_XPlaneEnabled;
	}
	public boolean isYPlaneEnabled(){
		return m_YPlaneEnabled;
	}
	public boolean isZPlaneEnabled(){
		return m_ZPlaneEnabled;
	}
	public BranchGroup getCoordinateSystemBranchGroup(){
		return m_CoordinateSystemBranchGroup;
	}
	/**
	 * Copies the current transform into new objects, so changing the returned matrix does not move
	 * this node.
	 */
	public Matrix4d getTransformation(){
		Transform3D tfx = new Transform3D();
		this.getTransform(tfx);
		Matrix4d mat = new Matrix4d();
		tfx.get(mat);
		return mat;
	}
	public boolean isPlaneVisible(){
		return m_IsPlaneVisible;
	}
	public boolean isMovable(){
		return m_IsMovable;
	}
	
	///////FORWARDED CALLS FOR GIMBAL /////////
	
	public float angleDeltaForRay(PickRay ray) {
		return m_Gimbal.angleDeltaForRay(ray);
	}
	public void pickAxisOrArc(PickRay ray){
		m_Gimbal.pick(ray);
	}
	/**
	 * Reads a field the gimbal fills in, so the value is only meaningful after the gimbal has
	 * processed a ray.
	 */
	public boolean IsParallelToTorus(){
		return m_Gimbal.m_IsParallelToTorus;
	}
	public PickedAxis getPickedAxis(PickRay ray){
	   return m_Gimbal.getPickedAxis(ray);
	}	
	public PickedAxis getPickedArc(PickRay ray){
		   return m_Gimbal.getPickedArc(ray);
	}
	public void setAxisSelected(PickedAxis axis){
		m_Gimbal.selectAxis(axis);
	}
	public void setArcSelected(PickedAxis axis){
		m_Gimbal.selectArc(axis);
	}
	/**
	 * startRotation comes before rotatePixels and before finishRotation, which closes the drag.
	 */
	public void startRotation(PickRay ray){
		m_Gimbal.startRotation(ray);
	}
	public void finishRotation(){
		m_Gimbal.finishRotation();
	}
	
	/**
	 * pixToAngleFactor scales the pixel deltas into an angle for the given drag axis. The gimbal
	 * computes the returned value.
	 */
	public double rotatePixels(int dx,int dy,PickedAxis dragDirection , float pixToAngleFactor){
		return m_Gimbal.rotatePixels(dx,dy,dragDirection,pixToAngleFactor);

	}
	/**
	 * Pixel deltas along the chosen axis are passed to the gimbal, which moves this node by them.
	 */
	public double translatePixels(int dx,int dy,PickedAxis dragDirection ){
		return m_Gimbal.translatePixels(dx,dy,dragDirection);

	}
	
	
}
