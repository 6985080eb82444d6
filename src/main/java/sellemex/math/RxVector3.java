/*
 * A plain 3D vector of doubles with public x, y and z. add, sub and scale return new vectors and
 * leave both operands unchanged; normalize scales this vector to unit length in place and returns
 * it, so it serves both as a statement and inside an expression.
 */
package sellemex.math;

import javax.vecmath.Tuple3d;

public class RxVector3 {

	public double x;
	public double y;
	public double z;

	public RxVector3() {
	}

	public RxVector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public RxVector3(RxVector3 v) {
		this(v.x, v.y, v.z);
	}

	public RxVector3(Tuple3d t) {
		this(t.x, t.y, t.z);
	}

	/** @return this + v as a new vector */
	public RxVector3 add(RxVector3 v) {
		return new RxVector3(x + v.x, y + v.y, z + v.z);
	}

	/** @return this - v as a new vector */
	public RxVector3 sub(RxVector3 v) {
		return new RxVector3(x - v.x, y - v.y, z - v.z);
	}

	/** @return this * s as a new vector */
	public RxVector3 scale(double s) {
		return new RxVector3(x * s, y * s, z * s);
	}

	public double dot(RxVector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public double len() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Scales this vector to length 1; a zero vector stays zero.
	 * @return this vector
	 */
	public RxVector3 normalize() {
		double l = len();
		if (l > 0.0) {
			x /= l;
			y /= l;
			z /= l;
		}
		return this;
	}

	/** @return a x b as a new vector */
	public static RxVector3 crossProduct(RxVector3 a, RxVector3 b) {
		return new RxVector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
