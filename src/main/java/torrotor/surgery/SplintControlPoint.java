/*
 * A Java 3D scene node that draws one control point as a sphere under a TransformGroup whose
 * translation follows the stored world position. The type constructor sets only the localized name
 * from the six constants, leaving the point undefined until setPoint is called. The second
 * constructor takes position, name and colour directly. setSelected recolours the sphere green
 * while selected and back to the point colour otherwise, and only when a position exists.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.renderer.ControlledShape3D;
import torrotor.res.ResImg3D;

public class SplintControlPoint extends BranchGroup {

	public static final int CONTROL_POINT_UPPER_LEFT = 0;
	public static final int CONTROL_POINT_LOWER_LEFT  = 1;
	public static final int CONTROL_POINT_UPPER_FRONT = 2;
	public static final int CONTROL_POINT_LOWER_FRONT  = 3;
	public static final int CONTROL_POINT_UPPER_RIGHT  = 4;
	public static final int CONTROL_POINT_LOWER_RIGHT = 5;
	
	private int type_ = -1;
	
	private Point3d  p_;//WCS position
	
	private boolean isSelected_ = false;
	private boolean isChecked_ = false;
	private TransformGroup tfxGroup__;
	
	private String name_="";

	private Sphere sphere_;
	
	private float radius_ = 1.2f;

	private Color color_ = Color.RED;

	public SplintControlPoint(int type) {
		type_ = type;
		if(type_ == CONTROL_POINT_UPPER_LEFT)
			name_ = ResImg3D.T_SURGERY_SPLINT_UPPER_LEFT_LIMIT;
		if(type_ == CONTROL_POINT_LOWER_LEFT)
			name_ = ResImg3D.T_SURGERY_SPLINT_LOWER_LEFT_LIMIT;
		if(type_ == CONTROL_POINT_UPPER_FRONT)
			name_ = ResImg3D.T_SURGERY_SPLINT_UPPER_FRONT_LIMIT;
		if(type_ == CONTROL_POINT_LOWER_FRONT)
			name_ = ResImg3D.T_SURGERY_SPLINT_LOWER_FRONT_LIMIT;
		if(type_ ==CONTROL_POINT_UPPER_RIGHT)
			name_ = ResImg3D.T_SURGERY_SPLINT_UPPER_RIGHT_LIMIT;
		if(type_ == CONTROL_POINT_LOWER_RIGHT)
			name_ = ResImg3D.T_SURGERY_SPLINT_LOWER_RIGHT_LIMIT;
		createShapes();
	}
	
	/**
	 * createShapes runs before color_ is assigned, so the first appearance uses the default red;
	 * the given colour is applied at the next setSelected call.
	 */
	public SplintControlPoint(Point3d p, String name, Color color) {
		createShapes();
		p_=p;
		name_=name;
		color_= color;
		if(p_!=null){
			Transform3D 	tfx = new Transform3D();
			tfx.setTranslation(new Vector3d(p_));
			tfxGroup__.setTransform(tfx);
		}
	}

	/**
	 * Capability bits are set here before the node becomes live, since Java 3D allows setting
	 * capabilities only on non-live nodes.
	 */
	private void createShapes() {		
		sphere_ = new Sphere(radius_);
		
		Color3f c3 = new Color3f(color_);
		Appearance sphereAppearance = ControlledShape3D.createAppearance(c3.x, c3.y, c3.z);		
		sphere_.setCapability(19);
		sphere_.setCapability(15);
		sphere_.setCapability(18);
		sphere_.setCapability(14);
		sphere_.setCapability(13);
		sphere_.setCapability(12);
		
		sphere_.setAppearance(sphereAppearance);
		
		tfxGroup__ = new TransformGroup();
		tfxGroup__.setCapability(18);
		tfxGroup__.setCapability(14);
		tfxGroup__.setCapability(12);
		tfxGroup__.setCapability(13);
		tfxGroup__.addChild(sphere_);		
		
		this.setCapability(17);
		this.setCapability(12);
		this.setCapability(13);
		this.addChild(tfxGroup__);
	}

	public float getRadius() {
		return radius_;
	}
	
	/**
	 * Only the stored value changes; the sphere already built keeps the radius it had when it was
	 * created.
	 */
	public void setRadius(float radius) {
		radius_ = radius;
	}

	public boolean isDefined() {
		if(p_==null)
			return false;
		
		return true;
	}

	/**
	 * Keeps the caller's object; null makes the point undefined but leaves the sphere at its last
	 * translation.
	 */
	public void setPoint(Point3d p) {
		p_ = p;
		if(p_!=null){
			Transform3D 	tfx = new Transform3D();
			tfx.setTranslation(new Vector3d(p_));
			tfxGroup__.setTransform(tfx);
		}
	}	
	
	/**
	 * Requires a defined point; moves the stored object in place, so whoever passed it in sees the
	 * change too.
	 */
	public void updatePoint(Vector3d dt) {
		p_.add(dt);
		Transform3D 	tfx = new Transform3D();
		tfx.setTranslation(new Vector3d(p_));
		tfxGroup__.setTransform(tfx);
	}	
	
	public Point3d getPoint(){
		return p_;
	}

	@Override
	public String getName() {
		return name_;
	}
	
	public boolean isSelected(){
		return isSelected_;
	}
	
	public boolean isChecked(){
		return isChecked_;
	}
	
	public void setChecked(boolean value){
		isChecked_ = value;
	}
	
	public int getType(){
		return(type_);
	}
	
	/**
	 * Builds a new Material each call, with ambient and diffuse set to the chosen colour and white
	 * specular highlights.
	 */
	public void setSelected(boolean value){
		isSelected_=value;
		if(isDefined()){
			Color3f c3 = new Color3f(color_);
			if(isSelected_){
				c3 = new Color3f(Color.GREEN);
			}
		    Material material = new Material();
		    Color3f ambientColor = new Color3f(c3.x, c3.y, c3.z);
		    Color3f diffuseColor = new Color3f(c3.x, c3.y, c3.z);
		    Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
		    material.setShininess(12.5f);
		    material.setAmbientColor(ambientColor);
		    material.setDiffuseColor(diffuseColor);
		    material.setSpecularColor(specularColor);
		    material.setCapability(0);
		    material.setCapability(1);
		    sphere_.getAppearance().setMaterial(material);
		}
	}
}
