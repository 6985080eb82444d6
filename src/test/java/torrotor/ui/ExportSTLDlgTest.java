package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.types.CImage;
import torrotor.module.Volumes;

/**
 * Exporting the bone surface of the open volume as an STL file (the work ExportSTLDlg's OK runs),
 * read back as a 3D printer would read it.
 */
public class ExportSTLDlgTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 32^3 volume of 0.5 mm voxels with a bone block over voxels 8..23 on each axis. */
	private static CImage blockVolume() {
		return Volumes.volume(32, 500, (x, y, z) -> Volumes.inBox(x, y, z, 8, 24, 8, 24, 8, 24) ? 2000 : 0);
	}

	/** Triangles of a binary STL file as [triangle][corner][xyz]. */
	private static float[][][] readStl(File file, int expectedTriangles) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(84 + 50 * expectedTriangles, b.capacity());
		assertEquals(expectedTriangles, b.getInt(80));
		float[][][] t = new float[expectedTriangles][3][3];
		for (int i = 0; i < expectedTriangles; i++) {
			int at = 84 + 50 * i + 12;
			for (int c = 0; c < 3; c++)
				for (int k = 0; k < 3; k++)
					t[i][c][k] = b.getFloat(at + 12 * c + 4 * k);
		}
		return t;
	}

	private static String key(float[] p) {
		return Math.round(p[0] * 1000) + "," + Math.round(p[1] * 1000) + "," + Math.round(p[2] * 1000);
	}

	/** Signed volume enclosed by the triangles; positive when their normals point outwards. */
	private static double volume(float[][][] t) {
		double v = 0;
		for (float[][] tri : t) {
			float[] a = tri[0], b = tri[1], c = tri[2];
			v += (a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0]) + a[2] * (b[0] * c[1] - b[1] * c[0])) / 6.0;
		}
		return v;
	}

	@Test
	public void exportedSurfaceIsAClosedOutwardFacingBlockOfTheRightSizeInMillimetres() throws Exception {
		File out = tmp.newFile("volume.stl");
		int n = ExportSTLDlg.writeSurface(blockVolume(), 1000, false, out, null);
		assertTrue(n > 0);
		float[][][] t = readStl(out, n);

		float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
		float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		Map<String, Integer> directedEdges = new HashMap<>();
		for (float[][] tri : t)
			for (int c = 0; c < 3; c++) {
				for (int k = 0; k < 3; k++) {
					min[k] = Math.min(min[k], tri[c][k]);
					max[k] = Math.max(max[k], tri[c][k]);
				}
				directedEdges.merge(key(tri[c]) + ">" + key(tri[(c + 1) % 3]), 1, Integer::sum);
			}
		// the surface lies half way between the last bone voxel and the first empty one: 7.5 and
		// 23.5 voxels, 3.75 and 11.75 mm
		for (int k = 0; k < 3; k++) {
			assertEquals("min " + k, 3.75, min[k], 0.26);
			assertEquals("max " + k, 11.75, max[k], 0.26);
		}
		// closed and consistently wound: every edge is walked once each way
		for (Map.Entry<String, Integer> e : directedEdges.entrySet()) {
			String[] ends = e.getKey().split(">");
			assertEquals(e.getKey(), Integer.valueOf(1), e.getValue());
			assertEquals("opposite of " + e.getKey(), Integer.valueOf(1), directedEdges.get(ends[1] + ">" + ends[0]));
		}
		// an 8 mm block, bevelled at its edges: a little under 512 mm3, with the normals outwards
		double v = volume(t);
		assertTrue("volume " + v, v > 400 && v <= 512);
	}

	@Test
	public void halvedResolutionGivesFewerTrianglesAroundTheSameBlock() throws Exception {
		File full = tmp.newFile("full.stl"), half = tmp.newFile("half.stl");
		int nFull = ExportSTLDlg.writeSurface(blockVolume(), 1000, false, full, null);
		int nHalf = ExportSTLDlg.writeSurface(blockVolume(), 1000, true, half, null);
		assertTrue(nHalf > 0 && nHalf < nFull / 2);
		double v = volume(readStl(half, nHalf));
		assertTrue("volume " + v, v > 300 && v < 700);
	}
}
