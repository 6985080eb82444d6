/*
 * Orientation of the three crossing views of the explorer. Besides turning the whole cube, the
 * cross itself can be turned in one view ("reset orientation" mode): then only the other two
 * views tilt, each view keeping its own CrossOrientation. crossRotated tells whether the views
 * no longer share one orientation.
 */
package torrotor.ui;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class CrossCubeOrientation extends CubeOrientation {

	/** Orientation one view is sliced with. */
	public static class CrossOrientation extends Orientation {
		public CrossOrientation() {
		}

		public CrossOrientation(Orientation o) {
			super(o);
		}

		/** @return the vertical axis of the view's cross */
		public Vector3d getCrossY() {
			return new Vector3d(m_BaseY);
		}
	}

	private final CrossOrientation[] m_CrossOrientations = new CrossOrientation[3];
	private boolean m_ResetOrientationRotationMode = false;
	private boolean m_CrossRotationMode = false;

	public CrossCubeOrientation(VoxelCube cube, int cubeId) {
		super(cube, cubeId);
		syncCrossOrientations();
	}

	private static int index(Object dir) {
		return dir == DIR_X ? 0 : (dir == DIR_Y ? 1 : 2);
	}

	private static Object dirOf(int i) {
		return i == 0 ? DIR_X : (i == 1 ? DIR_Y : DIR_Z);
	}

	private void syncCrossOrientations() {
		for (int i = 0; i < 3; i++) {
			m_CrossOrientations[i] = new CrossOrientation(m_Orientation);
		}
	}

	@Override
	public CrossOrientation getOrientation(Object dir) {
		if (m_CrossOrientations[0] == null) {
			syncCrossOrientations();
		}
		return m_CrossOrientations[index(dir)];
	}

	@Override
	protected void applyOrientation(Orientation o) {
		super.applyOrientation(o);
		if (m_CrossOrientations != null) {
			syncCrossOrientations();
		}
	}

	/** @return true when the views no longer share one orientation */
	@Override
	public boolean crossRotated() {
		for (CrossOrientation co : m_CrossOrientations) {
			if (co != null && !(co.m_BaseX.epsilonEquals(m_Orientation.m_BaseX, 1e-9)
					&& co.m_BaseY.epsilonEquals(m_Orientation.m_BaseY, 1e-9)
					&& co.m_BaseZ.epsilonEquals(m_Orientation.m_BaseZ, 1e-9))) {
				return true;
			}
		}
		return false;
	}

	/** In this mode rotate turns the cross of a view instead of the cube. */
	public void setResetOrientationRotationMode(boolean on) {
		m_ResetOrientationRotationMode = on;
	}

	/**
	 * In cross rotation mode rotate turns the cross of a view instead of the cube. Switching it
	 * off without keepCross lets all views share the cube's orientation again.
	 */
	public void setCrossRotationMode(boolean on, boolean keepCross) {
		m_CrossRotationMode = on;
		if (!on && !keepCross) {
			syncCrossOrientations();
		}
	}

	@Override
	public void rotate(Object dir, double angle, boolean notify) {
		if (!m_ResetOrientationRotationMode && !m_CrossRotationMode) {
			super.rotate(dir, angle, notify);
			return;
		}
		Vector3d axis = getBaseVec(dir);
		Vector3d pivot = new Vector3d(getCrossPositionInData());
		for (int i = 0; i < 3; i++) {
			if (i != index(dir)) {
				m_CrossOrientations[i].rotate(axis, angle, pivot);
			}
		}
	}

	@Override
	public Point3d getCrossPositionInData() {
		if (m_CrossOrientations[0] == null || !crossRotated()) {
			return super.getCrossPositionInData();
		}
		// intersection of the three planes n_i . p = n_i . (c_i + (s_i - d_i/2) n_i)
		Matrix3d m = new Matrix3d();
		double[] rhs = new double[3];
		double[] cross = { m_CrossX, m_CrossY, m_CrossZ };
		for (int i = 0; i < 3; i++) {
			Object dir = dirOf(i);
			Vector3d n = getBaseVec(dir);
			Vector3d c = getCenter(dir);
			m.setRow(i, n.x, n.y, n.z);
			rhs[i] = n.dot(c) + cross[i] - getSize(dir) / 2.0;
		}
		try {
			m.invert();
		} catch (RuntimeException e) {
			return super.getCrossPositionInData();
		}
		Vector3d p = new Vector3d(rhs[0], rhs[1], rhs[2]);
		m.transform(p);
		return new Point3d(p);
	}

	/**
	 * Converts a point given in the frame of the view of dir (x, y, z as slice positions along
	 * that view's axes) into the slice positions of the sagittal, coronal and axial views.
	 */
	public Point3d getUncrossRotatedPnt(Object dir, Point3d p) {
		CrossOrientation o = getOrientation(dir);
		Vector3d q = o.getCenter();
		addScaled(q, o.m_BaseX, p.x - getSize(DIR_X) / 2.0);
		addScaled(q, o.m_BaseY, p.y - getSize(DIR_Y) / 2.0);
		addScaled(q, o.m_BaseZ, p.z - getSize(DIR_Z) / 2.0);
		double[] s = new double[3];
		for (int i = 0; i < 3; i++) {
			Object d = dirOf(i);
			Vector3d rel = new Vector3d(q);
			rel.sub(getCenter(d));
			s[i] = rel.dot(getBaseVec(d)) + getSize(d) / 2.0;
		}
		return new Point3d(s[0], s[1], s[2]);
	}

	/** @return direction, in the view of dir, of the cross line of the view shown vertically */
	public Vector2d getHorizontalCrossVec(Object dir) {
		Vector2d v = crossLine(dir, getHeightDir(dir));
		if (v.x < 0) {
			v.negate();
		}
		return v;
	}

	/** @return direction, in the view of dir, of the cross line of the view shown horizontally */
	public Vector2d getVerticalCrossVec(Object dir) {
		Vector2d v = crossLine(dir, getWidthDir(dir));
		if (v.y < 0) {
			v.negate();
		}
		return v;
	}

	private Vector2d crossLine(Object dir, Object other) {
		Vector3d line = new Vector3d();
		line.cross(getBaseVec(dir), getBaseVec(other));
		Vector2d v = new Vector2d(line.dot(getWidthVec(dir)), line.dot(getHeightVec(dir)));
		if (v.length() > 0) {
			v.normalize();
		}
		return v;
	}

	/** @return where the cross lies in the view of dir, in its pixel coordinates */
	public Point2d getCrossRotatedCrossPosition(Object dir) {
		Point3d p = getCrossPositionInData();
		Vector3d rel = new Vector3d(p);
		rel.sub(getCenter(dir));
		return new Point2d(rel.dot(getWidthVec(dir)) + getWidth(dir) / 2.0, rel.dot(getHeightVec(dir)) + getHeight(dir) / 2.0);
	}

	/**
	 * @return the placement of this (second) volume against the first in world voxel
	 *         coordinates: its turn, and its slice offset along z
	 */
	public Matrix4d getCompareTfx() {
		Matrix4d m = getRotationInWorldTfx4x4();
		Matrix4d offset = new Matrix4d();
		offset.setIdentity();
		offset.m23 = -m_SliceOffset;
		m.mul(offset, m);
		return m;
	}

	/** Moves the centre of the views to the point v (volume coordinates). */
	public void setTranslation(Vector3d v, boolean notify) {
		Orientation o = new Orientation(m_Orientation);
		o.m_Center = new Vector3d(v);
		applyOrientation(o);
	}

	/**
	 * Turns the views of moduleKey's cube by the rotation part of m (e.g. a head orientation);
	 * null turns them back. With resetCenter the centre goes back to the middle of the volume.
	 */
	public void setOrientation(Matrix4d m, boolean resetCenter, String moduleKey) {
		Orientation o = new Orientation(m_Orientation);
		if (m == null) {
			o.m_BaseX = new Vector3d(1, 0, 0);
			o.m_BaseY = new Vector3d(0, 1, 0);
			o.m_BaseZ = new Vector3d(0, 0, 1);
		} else {
			Vector3d[] axes = { o.m_BaseX, o.m_BaseY, o.m_BaseZ };
			for (int i = 0; i < 3; i++) {
				axes[i].set(m.getElement(0, i), m.getElement(1, i), m.getElement(2, i));
				axes[i].normalize();
			}
		}
		if (resetCenter) {
			o.m_Center = volumeCenter();
		}
		applyOrientation(o);
	}
}
