/*
 * The rotation of a turned slice view against the volume, about a centre point. rotate maps a
 * point of the turned view into the volume, unrotate maps a volume point into the turned view.
 * worldRotate applies the same turn in the world frame of the 3D views, whose z axis runs the
 * other way than the slice z (see RxMathUtils.slicePointToWorldPoint). Until setRotation gives a
 * turn, rotationSet is false and every mapping returns copies of its input.
 */
package sellemex.types_3d;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import sellemex.math.RxVector3;

public class RotationMatrix {

	/** which mapping rotateVecPoints3D applies */
	public enum Operation {
		ROTATE, UNROTATE, WOLRD_ROTATE
	}

	private Vector3d m_Center;
	/** columns are the axes of the turned view in volume coordinates */
	private Matrix3d m_Rotation = new Matrix3d();
	private Matrix3d m_Inverse = new Matrix3d();
	private Matrix3d m_World = new Matrix3d();
	private boolean m_RotationSet = false;

	public RotationMatrix(Vector3d center) {
		m_Center = new Vector3d(center);
		m_Rotation.setIdentity();
		m_Inverse.setIdentity();
		m_World.setIdentity();
	}

	/**
	 * Sets the turn from the three axes of the turned view, given in volume coordinates, and the
	 * point the view turns about. The axes are expected to be orthonormal.
	 */
	public void setRotation(Vector3d xAxis, Vector3d yAxis, Vector3d zAxis, Vector3d center) {
		m_Center = new Vector3d(center);
		m_Rotation.setColumn(0, xAxis);
		m_Rotation.setColumn(1, yAxis);
		m_Rotation.setColumn(2, zAxis);
		m_Inverse.transpose(m_Rotation);
		// F R F with F mirroring z
		m_World.set(m_Rotation);
		m_World.m02 = -m_World.m02;
		m_World.m12 = -m_World.m12;
		m_World.m20 = -m_World.m20;
		m_World.m21 = -m_World.m21;
		Matrix3d identity = new Matrix3d();
		identity.setIdentity();
		m_RotationSet = !m_Rotation.epsilonEquals(identity, 1e-12);
	}

	/** @return true when a turn other than none has been set */
	public boolean rotationSet() {
		return m_RotationSet;
	}

	private Point3d apply(Matrix3d m, double x, double y, double z) {
		Point3d p = new Point3d(x - m_Center.x, y - m_Center.y, z - m_Center.z);
		m.transform(p);
		p.add(m_Center);
		return p;
	}

	private Matrix3d matrix(Operation op) {
		switch (op) {
		case UNROTATE:
			return m_Inverse;
		case WOLRD_ROTATE:
			return m_World;
		default:
			return m_Rotation;
		}
	}

	/** @return the volume point for a point of the turned view, as a new point */
	public Point3d rotatePoint(Point3d p) {
		return apply(m_Rotation, p.x, p.y, p.z);
	}

	public Point3d rotatePnt(Point3d p) {
		return rotatePoint(p);
	}

	/** @return the point of the turned view for a volume point, as a new point */
	public Point3d unrotatePnt(Point3d p) {
		return apply(m_Inverse, p.x, p.y, p.z);
	}

	public Point3d[] unrotatePnts(Point3d[] pnts) {
		Point3d[] out = new Point3d[pnts.length];
		for (int i = 0; i < pnts.length; i++)
			out[i] = unrotatePnt(pnts[i]);
		return out;
	}

	public LinkedList<Point3d> unrotatePoints(LinkedList<Point3d> pnts) {
		LinkedList<Point3d> out = new LinkedList<Point3d>();
		for (Point3d p : pnts)
			out.add(unrotatePnt(p));
		return out;
	}

	private RxVector3[] vecPoint(RxVector3[] vec, Operation op) {
		Matrix3d m = matrix(op);
		RxVector3[] out = new RxVector3[vec.length];
		for (int i = 0; i < vec.length; i++) {
			Point3d p = apply(m, vec[i].x, vec[i].y, vec[i].z);
			out[i] = new RxVector3(p.x, p.y, p.z);
		}
		return out;
	}

	private ArrayList<RxVector3[]> vecPoints(ArrayList<RxVector3[]> list, Operation op) {
		ArrayList<RxVector3[]> out = new ArrayList<RxVector3[]>(list.size());
		for (RxVector3[] vec : list)
			out.add(vecPoint(vec, op));
		return out;
	}

	/** Maps each point of a point set (e.g. corner, width end, height end) like unrotatePnt. */
	public RxVector3[] unrotateVecPoint(RxVector3[] vec) {
		return vecPoint(vec, Operation.UNROTATE);
	}

	/** Maps each point of a point set with the turn in the world frame. */
	public RxVector3[] worldRotateVecPoint(RxVector3[] vec) {
		return vecPoint(vec, Operation.WOLRD_ROTATE);
	}

	public ArrayList<RxVector3[]> rotateVecPoints(ArrayList<RxVector3[]> list) {
		return vecPoints(list, Operation.ROTATE);
	}

	public ArrayList<RxVector3[]> unrotateVecPoints(ArrayList<RxVector3[]> list) {
		return vecPoints(list, Operation.UNROTATE);
	}

	public ArrayList<RxVector3[]> worldRotateVecPoints(ArrayList<RxVector3[]> list) {
		return vecPoints(list, Operation.WOLRD_ROTATE);
	}

	public ArrayList<ArrayList<RxVector3[]>> rotateVecPoints3D(ArrayList<ArrayList<RxVector3[]>> lists, Operation op) {
		ArrayList<ArrayList<RxVector3[]>> out = new ArrayList<ArrayList<RxVector3[]>>(lists.size());
		for (ArrayList<RxVector3[]> list : lists)
			out.add(vecPoints(list, op));
		return out;
	}
}
