/*
 * Helpers for 4x4 matrices of the ray tracer and the surgery tools: rotations about one axis,
 * in-place inversion, and Euler angles that Transform3D.setEuler turns back into the same
 * rotation (R = Rz(z) * Ry(y) * Rx(x)).
 */
package sellemex.math;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

public class RxMatrixUtils {

	private RxMatrixUtils() {
	}

	/**
	 * @param angle rotation in radians
	 * @param dest matrix to fill, or null for a new one
	 * @return dest (or the new matrix) set to a rotation about X
	 */
	public static Matrix4d rotateX(double angle, Matrix4d dest) {
		Matrix4d m = dest != null ? dest : new Matrix4d();
		m.setIdentity();
		m.rotX(angle);
		return m;
	}

	/** Like rotateX, about Y. */
	public static Matrix4d rotateY(double angle, Matrix4d dest) {
		Matrix4d m = dest != null ? dest : new Matrix4d();
		m.setIdentity();
		m.rotY(angle);
		return m;
	}

	/** Like rotateX, about Z. */
	public static Matrix4d rotateZ(double angle, Matrix4d dest) {
		Matrix4d m = dest != null ? dest : new Matrix4d();
		m.setIdentity();
		m.rotZ(angle);
		return m;
	}

	/**
	 * Inverts m in place; a singular matrix is left as it was.
	 * @return m
	 */
	public static Matrix4d invert(Matrix4d m) {
		if (Math.abs(m.determinant()) > 1e-300)
			m.invert();
		return m;
	}

	/**
	 * Reads the rotation part of m as Euler angles in radians (x = roll, y = pitch, z = yaw), in
	 * the order Transform3D.setEuler uses. At pitch +-90 degrees the yaw is set to 0.
	 */
	public static void getEulerAngles(Matrix4d m, Vector3d euler) {
		double sy = -m.m20;
		if (sy > 1.0)
			sy = 1.0;
		else if (sy < -1.0)
			sy = -1.0;
		euler.y = Math.asin(sy);
		if (Math.abs(sy) < 0.999999) {
			euler.x = Math.atan2(m.m21, m.m22);
			euler.z = Math.atan2(m.m10, m.m00);
		} else {
			euler.x = Math.atan2(-m.m12, m.m11);
			euler.z = 0.0;
		}
	}
}
