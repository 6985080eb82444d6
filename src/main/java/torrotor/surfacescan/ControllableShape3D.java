/*
 * One surface model as shown in the surface scan screen: its shape under two transform groups,
 * the outer one the user's offset (moving and turning the model in the view) and the inner one the
 * model's stored orientation. It can be shown or hidden, selected (then drawn with a highlight
 * colour) and knows the image that owns the model, so screens and exports address it by image id.
 */
package torrotor.surfacescan;

import java.awt.Color;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import sellemex.types.CImage;
import sellemex.types.SurfaceModel;

public class ControllableShape3D extends BranchGroup {

	private static final Color3f SELECTED_COLOR = new Color3f(new Color(255, 200, 90));

	private final SurfaceModel m_SurfaceModel;
	private final Shape3D m_Shape;
	private final TransformGroup m_OffsetGroup = new TransformGroup();
	private final TransformGroup m_OrientationGroup = new TransformGroup();
	private final Switch m_Switch = new Switch();
	private boolean m_Selected = false;
	private Color3f m_DiffuseColor;

	/** @param sm the model; its own shape is placed in this group */
	public ControllableShape3D(SurfaceModel sm) {
		m_SurfaceModel = sm;
		m_Shape = sm.getCopy();
		setCapability(BranchGroup.ALLOW_DETACH);
		setCapability(Group.ALLOW_CHILDREN_READ);
		setPickable(true);
		for (TransformGroup tg : new TransformGroup[] { m_OffsetGroup, m_OrientationGroup }) {
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tg.setCapability(Group.ALLOW_CHILDREN_READ);
		}
		m_Switch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		if (m_Shape != null) {
			m_Shape.setUserData(this);
			m_OrientationGroup.addChild(m_Shape);
			if (m_Shape.getAppearance() != null && m_Shape.getAppearance().getMaterial() != null) {
				m_DiffuseColor = new Color3f();
				m_Shape.getAppearance().getMaterial().getDiffuseColor(m_DiffuseColor);
			}
		}
		m_OffsetGroup.addChild(m_OrientationGroup);
		m_Switch.addChild(m_OffsetGroup);
		m_Switch.setWhichChild(sm.isVisible() ? Switch.CHILD_ALL : Switch.CHILD_NONE);
		addChild(m_Switch);
		updateOrientation();
	}

	public SurfaceModel getSurfaceModel() {
		return m_SurfaceModel;
	}

	public Shape3D getShape() {
		return m_Shape;
	}

	/** The group whose transform is the user's offset; a rotation tool may drive it. */
	public TransformGroup getOffsetGroup() {
		return m_OffsetGroup;
	}

	public CImage getOwnerCImage() {
		return m_SurfaceModel.getOwnerCImage();
	}

	/** @return the id of the image owning the model, -1 for a model of no image */
	public int getImageID() {
		CImage owner = m_SurfaceModel.getOwnerCImage();
		return owner != null ? owner.getImageID() : -1;
	}

	public boolean isVisible() {
		return m_Switch.getWhichChild() != Switch.CHILD_NONE;
	}

	public void setVisible(boolean visible) {
		m_Switch.setWhichChild(visible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
		if (m_SurfaceModel.getCSurfaceOverlay() != null && m_SurfaceModel.getCSurfaceOverlay().isVisible() != visible) {
			m_SurfaceModel.getCSurfaceOverlay().setVisible(visible);
		}
	}

	public boolean isSelected() {
		return m_Selected;
	}

	/** Marks the model selected by tinting its material. */
	public void setSelected(boolean selected) {
		m_Selected = selected;
		if (m_Shape != null && m_DiffuseColor != null && m_Shape.getAppearance().getMaterial() != null) {
			m_Shape.getAppearance().getMaterial().setDiffuseColor(selected ? SELECTED_COLOR : m_DiffuseColor);
		}
	}

	/** Applies the model's stored orientation (identity when it has none). */
	public void updateOrientation() {
		Transform3D tf = new Transform3D();
		Matrix4d m = m_SurfaceModel.getOrientation();
		if (m != null) {
			tf.set(m);
		}
		m_OrientationGroup.setTransform(tf);
	}

	/** @return the user's offset (a copy) */
	public Matrix4d getOffset() {
		Transform3D tf = new Transform3D();
		m_OffsetGroup.getTransform(tf);
		Matrix4d m = new Matrix4d();
		tf.get(m);
		return m;
	}

	public void setOffset(Matrix4d offset) {
		m_OffsetGroup.setTransform(offset != null ? new Transform3D(offset) : new Transform3D());
	}

	public void resetOffset() {
		m_OffsetGroup.setTransform(new Transform3D());
	}

	public boolean hasOffset() {
		Transform3D tf = new Transform3D();
		m_OffsetGroup.getTransform(tf);
		return (tf.getType() & Transform3D.IDENTITY) == 0;
	}

	/**
	 * @param withOffset include the user's offset, or only the stored orientation
	 * @return the transformation from the model's own coordinates to the view
	 */
	public Transform3D getTransform(boolean withOffset) {
		Transform3D orientation = new Transform3D();
		m_OrientationGroup.getTransform(orientation);
		if (!withOffset) {
			return orientation;
		}
		Transform3D tf = new Transform3D();
		m_OffsetGroup.getTransform(tf);
		tf.mul(orientation);
		return tf;
	}

	/** @return the centre of the model's bounding box in view coordinates (offset included) */
	public Point3d getCenter() {
		Point3d c = new Point3d();
		if (m_Shape == null || m_Shape.getBounds() == null) {
			return c;
		}
		BoundingBox bb = new BoundingBox(m_Shape.getBounds());
		Point3d lower = new Point3d(), upper = new Point3d();
		bb.getLower(lower);
		bb.getUpper(upper);
		c.interpolate(lower, upper, 0.5);
		getTransform(true).transform(c);
		return c;
	}
}
