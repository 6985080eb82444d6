/*
 * Keeps the left and right condyle landmarks as a hinge axis, draws that axis as a green cylinder
 * in a Java 3D branch group, and supplies rotation matrices about it. updateRotationAxis must
 * first run with two defined landmarks; until then, or after it gets an undefined one, rotations
 * are identity and no shape is drawn. The cylinder uses landmark positions fetched from the shared
 * CephContainer with flags true, true, while rotations fetch them with false, true.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Cylinder;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.ceph.CephContainer;
import torrotor.renderer.ControlledShape3D;

import sellemex.types.AnatomicLandmark;

public class RotationAxis {
	
	private CephContainer cephContainer_;	
	private BranchGroup bgGroup_; 
	private AnatomicLandmark leftLandmark_ = null;
	private AnatomicLandmark rightLandmark_ = null;
	private boolean isEnabled_ = false;
	
	public RotationAxis(CephContainer cephContainer){
		cephContainer_ = cephContainer;		
		
		// Child read, write and extend capabilities let the cylinder be swapped after the group is
		// live, and detach lets callers remove the whole group.
		bgGroup_ = new BranchGroup();
		bgGroup_.setCapability(BranchGroup.ALLOW_DETACH);
		bgGroup_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bgGroup_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bgGroup_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
	}
	
	public boolean isEnabled(){
		return isEnabled_;
	}
	
	public BranchGroup getBranchGroup(){
		// Returns null rather than an empty group while no axis is drawn, so callers must check
		// for null.
		if(bgGroup_.numChildren()>0) return bgGroup_;
		else return null;
	}
	
	public Matrix4d getRotationAroundRotationAxis(double theta){
		
		if(rightLandmark_!=null && leftLandmark_!=null){
			
			Point3d transformedPointRight = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(rightLandmark_, false, true);
			Point3d transformedPointLeft = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(leftLandmark_, false, true);				
			// Landmark positions are fetched again on every call rather than cached.
			return SurgeryMath.rotateAboutArbitraryAxis(transformedPointRight, transformedPointLeft, theta);			
		}
		else{
			// Without an axis, theta is ignored.
			Matrix4d mat = new Matrix4d();
			mat.setIdentity();
			return mat;
		}
	}
	
	public boolean updateRotationAxis(AnatomicLandmark leftCondylion, AnatomicLandmark rightCondylion){
		
		if(!rightCondylion.isUndefined() && !leftCondylion.isUndefined()){
		
			rightLandmark_ = rightCondylion;
			leftLandmark_ = leftCondylion;
			
			Point3d rightTransformedPoint = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(rightLandmark_, true, true);
			Point3d leftTransformedPoint = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(leftLandmark_, true, true);			
			
			isEnabled_ = true;
			updateShape(leftTransformedPoint, rightTransformedPoint);
		}		
		else{
			rightLandmark_ = null;
			leftLandmark_ = null;
			updateShape(null, null);
			isEnabled_ = false;
		}	
		
		return isEnabled_;
	}		
	
	private void updateShape(Point3d leftCondyle, Point3d rightCondyle){
				
		// Java 3D allows removing only BranchGroup children from a live group, which is why the
		// cylinder is wrapped in its own BranchGroup below.
		if(bgGroup_.numChildren()>0) bgGroup_.removeAllChildren();
		
		if(rightCondyle!=null && leftCondyle!=null){			
		
			Vector3d dir = new Vector3d(leftCondyle);						
			dir.sub(rightCondyle);
			// dir becomes half the right-to-left vector, so adding it to the right condyle gives
			// the midpoint.
			dir.scale(0.5);
			
			Vector3d t = new Vector3d(rightCondyle);			
			t.add(dir);
			
			Matrix4d translation = new Matrix4d();
			translation.setIdentity();
			translation.setTranslation(t);
			
			dir.normalize();
			Vector3d init = new Vector3d(0,1,0);
			// The Java 3D Cylinder is centered on the origin along Y, so Y is turned onto the axis
			// direction.
			Matrix4d rotation = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(init, dir);
			
			// Translation times rotation rotates the cylinder first and then moves it to the
			// midpoint.
			translation.mul(rotation);
			
			// The cylinder reaches 25 units past each condyle; condyles 100 apart give a height of
			// 150.
			float height = (float)rightCondyle.distance(leftCondyle)+50;
			float radius = 2.5f;
			
			Color3f color = new Color3f(Color.GREEN);
			Appearance appearance = ControlledShape3D.createAppearance(color.x, color.y, color.z);
			
			Cylinder axis = new Cylinder(radius, height, appearance);
			axis.setCapability(19);
			axis.setCapability(15);	
			axis.setAppearance(appearance);		
									
			TransformGroup transformGroup = new TransformGroup();
			transformGroup.setTransform(new Transform3D(translation));
			transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
			transformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			
			transformGroup.addChild(axis);
					
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			bg.addChild(transformGroup);
			
			bgGroup_.addChild(bg);			
		}
	}	
}
