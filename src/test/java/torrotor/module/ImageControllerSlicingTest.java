package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sellemex.math.RxVector3;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;

/**
 * Slicing the opened volume into the explorer's axial, sagittal and coronal images, as the slice
 * panels ask the image controller for them (AbstractSlicePanel.regenerate).
 */
public class ImageControllerSlicingTest {

	private static final int N = 64;
	private static final int BONE = 3000, SOFT = 500;

	/** A 64^3 volume of soft tissue with one block of bone at x 10..17, y 40..47, z 20..27. */
	private static ImageController openVolumeWithBlock() {
		return Volumes.open(Volumes.volume(N, 250,
				(x, y, z) -> Volumes.inBox(x, y, z, 10, 18, 40, 48, 20, 28) ? BONE : SOFT));
	}

	/** The slice image of one view, sampled the way the slice panel does it. */
	private static int[] slice(ImageController c, CubeOrientation o, Object dir, int slice, boolean interp) {
		int w = o.getWidth(dir), h = o.getHeight(dir), d = o.getSize(dir);
		int[] pixels = new int[w * h];
		c.getSlicePixels(0, dir, o, w, 1, h, 1, d, slice, new RxVector3(0, 0, 0), pixels, interp, false);
		return pixels;
	}

	@Test
	public void axialSliceThroughTheBlockShowsItWhereItLiesAndOnlyThere() {
		ImageController c = openVolumeWithBlock();
		CrossCubeOrientation o = c.getExplorerOrientations()[0];
		assertEquals(N, o.getWidth(CubeOrientation.DIR_Z));
		assertEquals(N, o.getHeight(CubeOrientation.DIR_Z));
		for (boolean interp : new boolean[] { false, true }) {
			int[] axial = slice(c, o, CubeOrientation.DIR_Z, 24, interp);
			assertEquals("block centre, interp " + interp, BONE, axial[14 + 44 * N]);
			assertEquals("right of the block", SOFT, axial[40 + 44 * N]);
			assertEquals("in front of the block", SOFT, axial[14 + 20 * N]);
			int[] above = slice(c, o, CubeOrientation.DIR_Z, 40, interp);
			assertEquals("slice above the block", SOFT, above[14 + 44 * N]);
		}
	}

	@Test
	public void sagittalAndCoronalSlicesShowTheBlockAcrossTheHeightOfTheVolume() {
		ImageController c = openVolumeWithBlock();
		CrossCubeOrientation o = c.getExplorerOrientations()[0];
		// sagittal (plane x = 14): width along y, height along z
		int[] sagittal = slice(c, o, CubeOrientation.DIR_X, 14, false);
		assertEquals(BONE, sagittal[44 + 24 * N]);
		assertEquals(SOFT, sagittal[44 + 40 * N]);
		assertEquals(SOFT, sagittal[20 + 24 * N]);
		// coronal (plane y = 44): width along x, height along z
		int[] coronal = slice(c, o, CubeOrientation.DIR_Y, 44, false);
		assertEquals(BONE, coronal[14 + 24 * N]);
		assertEquals(SOFT, coronal[40 + 24 * N]);
		assertEquals(SOFT, coronal[14 + 40 * N]);
	}

	@Test
	public void turningTheCubeAQuarterTurnTurnsTheAxialImageWithIt() {
		ImageController c = openVolumeWithBlock();
		CrossCubeOrientation o = c.getExplorerOrientations()[0];
		o.rotate(CubeOrientation.DIR_Z, Math.PI / 2, true);
		int[] axial = slice(c, o, CubeOrientation.DIR_Z, 24, false);
		// the block centre (14, 44) is 18 left of and 12 behind the turning point (32, 32): after a
		// quarter turn it is shown 12 right of and 18 below the centre of the image
		int bone = 0;
		for (int y = 48; y <= 52; y++)
			for (int x = 42; x <= 46; x++)
				if (axial[x + y * N] == BONE)
					bone++;
		assertEquals(25, bone);
		assertEquals(SOFT, axial[14 + 44 * N]);
	}

	@Test
	public void cursorDensityIsTheMeanOfThe3x3NeighbourhoodInHounsfieldUnits() {
		ImageController c = openVolumeWithBlock();
		assertEquals(BONE - 1000, c.getHU3x3(new javax.vecmath.Point3d(14, 44, 24), CubeOrientation.DIR_Z));
		assertEquals(SOFT - 1000, c.getHU3x3(new javax.vecmath.Point3d(40, 20, 24), CubeOrientation.DIR_Z));
		// on the block's edge (x 17 of 10..17): the column x = 18 is soft tissue
		int edge = c.getHU3x3(new javax.vecmath.Point3d(17, 44, 24), CubeOrientation.DIR_Z);
		assertEquals((6 * BONE + 3 * SOFT) / 9 - 1000, edge);
		assertTrue(c.imageAvailable());
	}
}
