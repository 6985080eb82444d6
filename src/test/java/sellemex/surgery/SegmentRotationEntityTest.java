package sellemex.surgery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import sellemex.types.CBoneSegment;
import torrotor.module.Volumes;
import torrotor.surgery.SurgeryMath;

/**
 * Moving bone segments in the surgery planning, with the values SurgeryMoveModePanel passes on
 * from its spinners and the condyle axis rotation that RotationAxis builds with SurgeryMath.
 */
public class SegmentRotationEntityTest {

	private static Matrix4d identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	private static Matrix4d at(double x, double y, double z) {
		Matrix4d m = identity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	private static Point3d moved(CBoneSegment segment, Point3d p) {
		Point3d q = new Point3d(p);
		segment.getSegmentMatrix().transform(q);
		return q;
	}

	private static void assertPoint(Point3d expected, Point3d actual) {
		assertEquals("x of " + actual, expected.x, actual.x, 1e-9);
		assertEquals("y of " + actual, expected.y, actual.y, 1e-9);
		assertEquals("z of " + actual, expected.z, actual.z, 1e-9);
	}

	private static ArrayList<CBoneSegment> mandible() {
		CBoneSegment segment = new CBoneSegment(Volumes.volume(8, 500, (x, y, z) -> 0));
		segment.setSegmentMatrix(identity());
		ArrayList<CBoneSegment> list = new ArrayList<>();
		list.add(segment);
		return list;
	}

	@Test
	public void rotatingTheMandibleAboutTheCondyleAxisSwingsTheChinAndLeavesTheCondylesInPlace() {
		ArrayList<CBoneSegment> segments = mandible();
		SegmentRotationEntity move = new SegmentRotationEntity(segments);
		Point3d right = new Point3d(10, 50, 60), left = new Point3d(70, 50, 60);
		// 10 degrees about the axis through the condyles, as RotationAxis.getRotationAroundRotationAxis gives it
		Matrix4d condyles = SurgeryMath.rotateAboutArbitraryAxis(right, left, Math.toRadians(10));
		move.calculateNewSegmentMatrix(identity(), 0, 0, 0, 0, 0, 0, condyles, null, SegmentRotationEntity.MOVE_TYPE_MANDIBLE_ROTATION);

		CBoneSegment mandible = segments.get(0);
		assertPoint(right, moved(mandible, right));
		assertPoint(left, moved(mandible, left));
		// the chin, 40 mm in front of the axis, swings 10 degrees on a circle about it in the y-z plane
		Point3d chin = moved(mandible, new Point3d(40, 10, 60));
		double a = Math.toRadians(10);
		assertEquals(40, chin.x, 1e-9);
		assertEquals(40, Math.hypot(chin.y - 50, chin.z - 60), 1e-9);
		assertEquals(Math.abs(40 * Math.sin(a)), Math.abs(chin.z - 60), 1e-9);
	}

	@Test
	public void eachSpinnerValueMovesFromWhereTheMoveStartedAndRotatesAboutTheCentre() {
		ArrayList<CBoneSegment> segments = mandible();
		SegmentRotationEntity move = new SegmentRotationEntity(segments);
		move.updateValues(at(40, 30, 20));
		CBoneSegment segment = segments.get(0);

		move.calculateNewSegmentMatrix(at(40, 30, 20), 0, 0, 0, 2, 0, 0, identity(), null, SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS);
		move.calculateNewSegmentMatrix(at(40, 30, 20), 0, 0, 0, 5, 0, 0, identity(), null, SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS);
		// 5 mm forward from the start, not 2 + 5
		assertPoint(new Point3d(5, 0, 0), moved(segment, new Point3d(0, 0, 0)));

		// a quarter turn about z through the centre: the centre stays, a point 10 mm right of it goes 10 mm up in y
		move.calculateNewSegmentMatrix(at(40, 30, 20), 0, 0, 90, 0, 0, 0, identity(), null, SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS);
		assertPoint(new Point3d(40, 30, 20), moved(segment, new Point3d(40, 30, 20)));
		assertPoint(new Point3d(40, 40, 20), moved(segment, new Point3d(50, 30, 20)));

		// taken as the new start: the next move adds to it
		move.updateInitSegmentMatrices();
		move.calculateNewSegmentMatrix(at(40, 30, 20), 0, 0, 0, 0, 0, 3, identity(), null, SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS);
		assertPoint(new Point3d(40, 40, 23), moved(segment, new Point3d(50, 30, 20)));
	}
}
