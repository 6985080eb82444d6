/*
 * Static geometry helpers over javax.vecmath types for the surgery views: rotations about an
 * arbitrary axis, vector-to-vector alignment, projections onto planes and lines, plane normals,
 * and ray tests against triangles and spheres. Float and double overloads mostly convert to one
 * implementation, and every plane-line case routes through the float getIntersectioOfPlaneAndLine.
 * findRefCoordinateRotationMatrix chains two vector alignments to build a reference frame from two
 * ParametricPlane normals. Results are new objects, except that rayIntersectsTriangle writes into
 * its intersection argument and rayIntersectsSphere normalizes its ray argument.
 */
package torrotor.surgery;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import sellemex.tools.SurgeryOperators;

/**
 * Mathematics related methods for surgery purpose.
 *
 */
public abstract class SurgeryMath {

    /**
     * Calculates rotation matrix for arbitrary axis.
     *
     * @param startPoint Point on the line representing the axis of rotation
     * @param endPoint Point on the line representing the axis of rotation
     * @param theta rotation angle
     * @return Returns a 4x4 rotation matrix
     */
    public static Matrix4d rotateAboutArbitraryAxis(Vector3f startPoint, Vector3f endPoint, double theta) {
        return rotateAboutArbitraryAxis(new Point3d(startPoint), new Point3d(endPoint), theta);
    }

    /**
     * Calculates rotation matrix for arbitrary axis.
     *
     * @param startPoint Point on the line representing the axis of rotation
     * @param endPoint Point on the line representing the axis of rotation
     * @param theta rotation angle
     * @return Returns a 4x4 rotation matrix
     */
    public static Matrix4d rotateAboutArbitraryAxis(Point3d startPoint, Point3d endPoint, double theta) {

        // (a, b, c) is the axis direction; it need not be unit length.
        Vector3d tv = new Vector3d(endPoint);
        tv.sub(startPoint);
        double a = tv.x;
        double b = tv.y;
        double c = tv.z;

        double l = Math.sqrt(a * a + b * b + c * c);
        double v = Math.sqrt(b * b + c * c);

        // D translates startPoint to the origin; every other step rotates about the origin.
        Matrix4d D = new Matrix4d();
        D.setIdentity();
        D.m03 = -startPoint.x;
        D.m13 = -startPoint.y;
        D.m23 = -startPoint.z;

        Matrix4d DInv = new Matrix4d(D);
        DInv.invert();

        Matrix4d Rx = new Matrix4d();
        Rx.setIdentity();

        // Rx turns the axis about x into the xz-plane. When the axis already lies on x (v is 0),
        // Rx stays identity.
        if (v != 0) {
            Rx.m11 = c / v;
            Rx.m12 = -b / v;
            Rx.m21 = b / v;
            Rx.m22 = c / v;
        }

        Matrix4d RxInv = new Matrix4d(Rx);
        RxInv.invert();

        Matrix4d Ry = new Matrix4d();
        Ry.setIdentity();

        // Ry then turns the axis about y onto +z. Example: axis (1,0,0) gives v = 0 and l = 1, and
        // Ry maps (1,0,0) to (0,0,1).
        if (l != 0) {
            Ry.m00 = v / l;
            Ry.m02 = -a / l;
            Ry.m20 = a / l;
            Ry.m22 = v / l;
        }

        Matrix4d RyInv = new Matrix4d(Ry);
        RyInv.invert();

        Matrix4d Rz = new Matrix4d();
        Rz.setIdentity();

        // Plain rotation by theta about z, which is now the rotation axis.
        Rz.m00 = Math.cos(theta);
        Rz.m01 = -Math.sin(theta);
        Rz.m10 = Math.sin(theta);
        Rz.m11 = Math.cos(theta);

        // Applied to a column vector from right to left: translate, align the axis with z, rotate,
        // undo the alignment, translate back. For an axis along z, Rx and Ry are identity, so only
        // the translated z rotation remains.
        Matrix4d tot = new Matrix4d(DInv);
        tot.mul(RxInv);
        tot.mul(RyInv);
        tot.mul(Rz);
        tot.mul(Ry);
        tot.mul(Rx);
        tot.mul(D);

        return tot;
    }

    /**
     * Computes a point projected on a plane.
     *
     * @param planeNormal Plane normal
     * @param pointOnPlane Point on plane
     * @param point Point to be projected on plane
     * @return Returns projected point on plane
     */
    public static Vector3f projectPointOnPlane(Vector3f planeNormal, Vector3f pointOnPlane, Vector3f point) {
        // The signed distance a equals the true distance only for a unit-length normal; otherwise
        // the point moves by |n|² times that distance. Example: normal (0,0,1), plane point
        // (0,0,2), point (1,1,5) gives a = 3 and result (1,1,2).
        Vector3f projectedPoint = new Vector3f(point);
        projectedPoint.sub(pointOnPlane);
        float a = projectedPoint.dot(planeNormal);

        Vector3f N = new Vector3f(planeNormal);
        N.scale(a);

        projectedPoint = new Vector3f(point);
        projectedPoint.sub(N);

        return projectedPoint;
    }

    /**
     * Computes the point on a line of minimum distance from the given point.
     */
    public static Point3d projectPointOnLine(Vector3f startPoint, Vector3f endPoint, Vector3f point) {
        // Intersects the line with the plane through point whose normal is the line direction.
        // Example: line (0,0,0)-(2,0,0), point (1,5,0) gives t = 2 / 4 and result (1,0,0).
        Vector3f planeNormal = new Vector3f(endPoint);
        planeNormal.sub(startPoint);
        Point3d projectedPoint = getIntersectioOfPlaneAndLine(planeNormal, point, planeNormal, startPoint);
        return projectedPoint;
    }

    /**
     * Calculates the rotation matrix that aligns vector A to vector B.
     *
     * @param A Vector to be rotated
     * @param B Vector to align with
     */
    public static Matrix4d findRotationMatrixToAlignVectorAtoVectorB(Vector3d A, Vector3d B) {
        return findRotationMatrixToAlignVectorAtoVectorB(new Vector3f(A), new Vector3f(B));
    }

    /**
     * Calculates the rotation matrix that aligns vector A to vector B.
     *
     * @param A Vector to be rotated
     * @param B Vector to align with
     */
    public static Matrix4d findRotationMatrixToAlignVectorAtoVectorB(Vector3f A, Vector3f B) {
        // Exact component equality only; parallel vectors of different length continue into the
        // general formula.
        if (A.equals(B)) {
            Matrix4d R = new Matrix4d();
            R.setIdentity();
            return R;
        }

        Vector3f b = new Vector3f(B);
        b.normalize();

        Vector3f a = new Vector3f(A);
        a.normalize();

        // Rodrigues form: v is the rotation axis scaled by the sine (s), and c is the cosine of
        // the angle between the normalized vectors.
        Vector3f v = new Vector3f();
        v.cross(a, b);

        float s = v.length();
        float c = a.dot(b);

        Matrix3f vx = new Matrix3f();
        vx.m10 = v.z;
        vx.m20 = -v.y;

        vx.m01 = -v.z;
        vx.m21 = v.x;

        vx.m02 = v.y;
        vx.m12 = -v.x;

        // R = I + [v]x + [v]x² (1 - c) / s². Example: A = (1,0,0), B = (0,1,0) gives v = (0,0,1),
        // s = 1, c = 0, and R maps (1,0,0) to (0,1,0).
        Matrix3f rotMatrix = new Matrix3f();
        rotMatrix.setIdentity();
        rotMatrix.add(vx);

        vx.mul(vx);
        vx.mul((1 - c) / (s * s));
        rotMatrix.add(vx);

        Matrix4d R = new Matrix4d();
        R.setIdentity();
        R.setRotation(rotMatrix);
        return R;
    }

    /**
     * Computes the plane normal using 3 points on the plane.
     */
    public static Vector3f getPlaneNormal(Point3d c1, Point3d c2, Point3d c3) {
        // The Point3d overload returns a float vector through the float implementation.
        return getPlaneNormal(new Vector3f(c1), new Vector3f(c2), new Vector3f(c3));
    }

    /**
     * Computes the plane normal using 3 points on the plane.
     *
     * @param c1 Point on plane
     * @param c2 Point on plane
     * @param c3 Point on plane
     */
    public static Vector3d getPlaneNormal(Vector3d c1, Vector3d c2, Vector3d c3) {
        Vector3d a = new Vector3d(c2);
        a.sub(c1);
        Vector3d b = new Vector3d(c3);
        b.sub(c1);
        Vector3d normal = new Vector3d();
        // (c3 - c1) × (c2 - c1): swapping c2 and c3 flips the normal.
        normal.cross(b, a);
        normal.normalize();
        return normal;
    }

    /**
     * Computes the plane normal using 3 points on the plane.
     */
    public static Vector3f getPlaneNormal(Vector3f c1, Vector3f c2, Vector3f c3) {
        Vector3f a = new Vector3f(c2);
        a.sub(c1);
        Vector3f b = new Vector3f(c3);
        b.sub(c1);
        Vector3f normal = new Vector3f();
        normal.cross(b, a);
        normal.normalize();
        return normal;
    }

    /**
     * Finds intersection point of a plane and a line using their point-vector representations.
     *
     * @param planeNormal The normal vector of the plane
     * @param pointOnPlane A point on the plane
     * @param line The vector representation of the line
     * @param pointOnLine A point on the line
     */
    public static Point3d getIntersectioOfPlaneAndLine(Vector3f planeNormal, Vector3f pointOnPlane, Vector3f line, Vector3f pointOnLine) {
        // The line parameter is t = ((pointOnPlane - pointOnLine) · n) / (line · n); the variable
        // named denominator holds the numerator. If line · n is zero, IEEE division makes t
        // infinite or NaN.
        Vector3f a = new Vector3f(pointOnPlane);
        a.sub(pointOnLine);
        double denominator = a.dot(planeNormal);
        double numerator = line.dot(planeNormal);
        Vector3d s = new Vector3d(line);
        // t is narrowed to float, so double callers also get float precision.
        s.scale((float) (denominator / numerator));
        Point3d intersection = new Point3d(pointOnLine);
        intersection.add(s);
        return intersection;
    }

    /**
     * Finds the angle of the given point on the unit circle centered at (0,0).
     * The result is in radians.
     */
    public static float getAngle(Point2f p) {
        // The result lies in [0, 2π), measured counter-clockwise from +x, and the origin maps to
        // 0. The axes are handled separately so atan never divides by zero.
        float phi = 0;
        if (p.x == 0) {
            if (p.y == 0) {
                phi = 0;
            } else if (p.y > 0) {
                phi = (float) (Math.PI / 2.0);
            } else {
                phi = (float) (3.0 * Math.PI / 2.0);
            }
        } else if (p.y == 0) {
            if (p.x > 0) {
                phi = 0;
            } else {
                phi = (float) Math.PI;
            }
        } else if (p.x > 0 && p.y > 0) {
            phi = (float) Math.atan(p.y / p.x);
        } else if (p.x < 0 && p.y > 0) {
            // Second quadrant: (-1, 1) gives π - atan(1) = 3π/4.
            phi = (float) (Math.PI - Math.atan(p.y / -p.x));
        } else if (p.x < 0 && p.y < 0) {
            phi = (float) (Math.PI + Math.atan(-p.y / -p.x));
        } else	// p.x>0 && p.y<0
        {
            phi = (float) (2.0 * Math.PI - Math.atan(-p.y / p.x));
        }

        return phi;
    }

    /**
     * Finds if the given ray intersects with the triangle.
     *
     * @param v0 One of the vertices of the Triangle
     * @param v1 One of the vertices of the Triangle
     * @param v2 One of the vertices of the Triangle
     * @param ray Ray direction
     * @param eye Position of the eye
     * @param intersection Point of intersection will be written here
     * @return Returns -1 if the triangle is degenerate,
     * 1 if the ray intersects with the triangle
     * 0 if the ray doesn't intersect with the triangle
     * 2 if the ray is on same plane as the triangle
     */
    public static int rayIntersectsTriangle(Vector3d v0, Vector3d v1, Vector3d v2, Vector3d ray, Point3d eye, Vector3d intersection) {
        // u and v are triangle edges from v0; n is the plane normal, and it is zero when the
        // vertices are collinear or coincide.
        Vector3d u = new Vector3d();
        u.sub(v1, v0);
        Vector3d v = new Vector3d();
        v.sub(v2, v0);

        Vector3d n = new Vector3d();
        n.cross(u, v);

        if (n.length() == 0) {
            return -1; // triangle is degenerate
        }

        Vector3d w0 = new Vector3d();
        w0.sub(eye, v0);

        Vector3d temp = new Vector3d(n);
        // r = -(n · (eye - v0)) / (n · ray) is the ray parameter of the plane hit; a negative r
        // means the plane is behind the eye.
        double a = -temp.dot(w0);
        double b = temp.dot(ray);

        if (Math.abs(b) < 1e-8) // ray is parallel to triangle plane
        {
            if (a == 0) // ray lies in triangle plane
            {
                return 2;
            } else {
                return 0;  // ray disjoint from plane
            }
        }

        double r = a / b;
        if (r < 0.0) // ray goes away from triangle
        {
            return 0;                   // => no intersect
        }

        temp = new Vector3d(ray);
        temp.scale(r);
        // The intersection argument is overwritten whenever the plane is hit in front of the eye,
        // even if the point then turns out to lie outside the triangle.
        intersection.add(eye, temp);

        double uu, uv, vv, wu, wv, D;
        uu = u.dot(u);
        uv = u.dot(v);
        vv = v.dot(v);
        Vector3d w = new Vector3d();
        w.sub(intersection, v0);
        wu = w.dot(u);
        wv = w.dot(v);
        // s and t are the hit's parametric coordinates along u and v; D is nonzero for a
        // non-degenerate triangle.
        D = uv * uv - uu * vv;

        // get and test parametric coords
        double s, t;
        // Example: triangle (0,0,0), (1,0,0), (0,1,0), eye (0.2,0.2,1), ray (0,0,-1) gives r = 1,
        // hit (0.2,0.2,0), s = t = 0.2, and the result is 1.
        s = (uv * wv - vv * wu) / D;
        if (s < 0.0 || s > 1.0)        // intersection is outside Triangle
        {
            return 0;
        }

        t = (uv * wu - uu * wv) / D;
        if (t < 0.0 || (s + t) > 1.0) // intersection is outside Triangle
        {
            return 0;
        }

        return 1;
    }

    /**
     * Finds if the given ray intersects with the sphere.
     *
     * @param point The center of the sphere
     * @param r Radius of the sphere
     * @param ray The ray to be checked
     * @param eye Position of the eye
     * @return Returns true if the ray intersects with the sphere, false otherwise
     */
    public static boolean rayIntersectsSphere(Vector3d point, double r, Vector3d ray, Point3d eye) {
        // Normalizes the caller's ray vector in place, so a is always 1.
        ray.normalize();
        Vector3d f = new Vector3d(eye);
        f.sub(point);
        double a = ray.dot(ray);
        double b = 2.0 * f.dot(ray);
        double c = f.dot(f) - r * r;
        // Tests only the infinite line, so a sphere behind the eye also gives true. Example:
        // centre origin, r = 1, eye (0,0,5), ray (0,0,-1) gives 100 - 96 = 4, which is true.
        double discriminant = b * b - 4 * a * c;

        if (discriminant < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Calculates reference coordinate system rotation matrix
     */
    public static Matrix4d findRefCoordinateRotationMatrix(SurgeryOperators.ParametricPlane frankfurtPlane, SurgeryOperators.ParametricPlane midLinePlane) {

        // With no planes there is nothing to align to, so the identity is returned.
        if (frankfurtPlane == null && midLinePlane == null) {
            Matrix4d R = new Matrix4d();
            R.setIdentity();
            return R;
        }

        // First stage: rotate +z onto the Frankfurt plane normal given by its coefficients a_, b_
        // and c_, using the same Rodrigues form as the vector alignment.
        Vector3d b = new Vector3d(0, 0, 1);
        if (frankfurtPlane != null) {
            b = new Vector3d(frankfurtPlane.a_, frankfurtPlane.b_, frankfurtPlane.c_);
            b.normalize();
        }

        Vector3d a = new Vector3d(0, 0, 1);

        Vector3d v = new Vector3d();
        v.cross(a, b);

        double s = v.length();
        double c = a.dot(b);

        Matrix3d vx = new Matrix3d();
        vx.m10 = v.z;
        vx.m20 = -v.y;
        vx.m01 = -v.z;
        vx.m21 = v.x;
        vx.m02 = v.y;
        vx.m12 = -v.x;

        final Matrix3d rotMatrixZ = new Matrix3d();
        rotMatrixZ.setIdentity();
        rotMatrixZ.add(vx);

        vx.mul(vx);
        vx.mul((1 - c) / (s * s));
        rotMatrixZ.add(vx);

        // Second stage target: the negated mid-line plane normal.
        b = new Vector3d(1, 0, 0);
        if (midLinePlane != null) {
            b = new Vector3d(-midLinePlane.a_, -midLinePlane.b_, -midLinePlane.c_);
            b.normalize();
        }

        a = new Vector3d(1, 0, 0);
        // +x is taken after the first rotation, so the second stage aligns the already-rotated x
        // axis.
        rotMatrixZ.transform(a);

        v = new Vector3d();
        v.cross(a, b);

        s = v.length();
        c = a.dot(b);

        vx = new Matrix3d();
        vx.m10 = v.z;
        vx.m20 = -v.y;
        vx.m01 = -v.z;
        vx.m21 = v.x;
        vx.m02 = v.y;
        vx.m12 = -v.x;

        final Matrix3d rotMatrixX = new Matrix3d();
        rotMatrixX.setIdentity();
        rotMatrixX.add(vx);

        vx.mul(vx);
        vx.mul((1 - c) / (s * s));
        rotMatrixX.add(vx);

        // rotMatrixX × rotMatrixZ applies the Frankfurt alignment first and the mid-line alignment
        // second.
        rotMatrixX.mul(rotMatrixZ);

        Matrix4d R = new Matrix4d();
        R.setIdentity();
        R.setRotation(rotMatrixX);

        return R;
    }

    /**
     * Computes a point projected on a plane.
     *
     * @param planeNormal Plane normal
     * @param pointOnPlane Point on plane
     * @param point Point to be projected on plane
     * @return Returns projected point on plane
     */
    public static Point3d projectPointOnPlane(Vector3d planeNormal, Vector3d pointOnPlane, Point3d point) {
        // Double-precision form of the float projection; it needs a unit-length normal in the same
        // way.
        Vector3d projectedPoint = new Vector3d(point);
        projectedPoint.sub(pointOnPlane);
        double a = projectedPoint.dot(planeNormal);

        Vector3d N = new Vector3d(planeNormal);
        N.scale(a);

        projectedPoint = new Vector3d(point);
        projectedPoint.sub(N);

        return new Point3d(projectedPoint);
    }

    /**
     * Finds intersection point of a plane and a line using their point-vector representations.
     *
     * @param planeNormal The normal vector of the plane
     * @param pointOnPlane A point on the plane
     * @param line The vector representation of the line
     * @param pointOnLine A point on the line
     */
    public static Point3d getIntersectioOfPlaneAndLine(Vector3d planeNormal, Vector3d pointOnPlane, Vector3d line, Vector3d pointOnLine) {
        // All four vectors are narrowed to float before the computation.
        return getIntersectioOfPlaneAndLine(new Vector3f(planeNormal), new Vector3f(pointOnPlane), new Vector3f(line), new Vector3f(pointOnLine));
    }
}
