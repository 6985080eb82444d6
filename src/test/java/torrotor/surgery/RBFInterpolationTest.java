/*
 * Checks that the delta RBFs built from four 2D control points map each point onto its target
 * within 1e-9, including the two unmoved points.
 */
package torrotor.surgery;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RBFInterpolationTest {

	@Test
	public void deltaRBFsMapEachControlPointOntoItsTarget() {
		double[][] before = { { -1, -1 }, { 0, 0 }, { 1, 1 }, { 2, -1 } };
		double[][] after = { { -1, -1 }, { 5, 1 }, { 1, 1 }, { 2.5, -0.5 } };
		RBFInterpolation[] rbfs = RBFInterpolation.generateDeltaRBFs(before, after);
		for (int i = 0; i < before.length; i++) {
			assertArrayEquals(after[i], RBFInterpolation.mapPointUsingDeltaRBFs(rbfs, before[i]), 1e-9);
		}
	}
}
