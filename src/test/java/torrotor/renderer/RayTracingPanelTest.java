/*
 * Each test loads a synthetic volume into a RayTracingPanel through a fresh image controller,
 * renders one frame into a black 128-pixel image and checks which pixels come out lit. The first
 * test checks that a centred sphere appears as a round disc with black corners. The second checks
 * that an off-centre block, seen again after the view pans by 180 degrees, lands mirrored about
 * the frame's centre column.
 */
package torrotor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import sellemex.tools.PseudoColors;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import torrotor.module.ImageController;
import torrotor.module.Volumes;

/**
 * The CPU ray tracer of the 3D view: a volume loaded as RendererPanelRT.setImage loads it, and the
 * rendered frame painted as the panel paints it (without the Java 3D overlay canvas).
 */
public class RayTracingPanelTest {

	/**
	 * N is the volume's side in voxels; SIZE is the side of both the panel and the rendered frame
	 * in pixels.
	 */
	private static final int N = 64, SIZE = 128;

	private static RayTracingPanel load(CImage image) {
		ImageController controller = Volumes.open(image);
		RayTracingPanel panel = new RayTracingPanel(controller, null, false, null);
		panel.setSize(SIZE, SIZE);
		RawImage raw = image.getRawImage();
		double mm = controller.getPixelSizeMM();
		// The physical extents passed after the voxel counts are each voxel count times the
		// controller's millimetres per voxel.
		panel.init(7, raw.getData16(), raw.getWidth(), raw.getHeight(), raw.getNumFrames(), raw.getWidth() * mm, raw.getHeight() * mm,
				raw.getNumFrames() * mm, PseudoColors.getDefaultPseudoPointsFor3D(), PseudoColors.getDefaultPseudoColors(0), false, true);
		return panel;
	}

	private static BufferedImage render(RayTracingPanel panel) {
		// A new TYPE_INT_RGB image starts all zero, so any pixel the panel does not paint stays
		// black and counts as unlit.
		BufferedImage frame = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		panel.paintRenderedImage(g);
		g.dispose();
		return frame;
	}

	private static boolean lit(BufferedImage frame, int x, int y) {
		// Any non-zero colour counts as lit; the mask drops the alpha byte.
		return (frame.getRGB(x, y) & 0xffffff) != 0;
	}

	/** Mean column of the lit pixels, or -1 when nothing is lit. */
	private static double litColumn(BufferedImage frame) {
		double sum = 0;
		int count = 0;
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				if (lit(frame, x, y)) {
					sum += x;
					count++;
				}
		// For example, lit pixels only in columns 40 and 42 give (40 + 42) / 2 = 41.
		return count == 0 ? -1 : sum / count;
	}

	@Test
	public void boneSphereInTheMiddleOfTheVolumeIsRenderedAsALitDiscOnBlack() {
		RayTracingPanel panel = load(Volumes.volume(N, 200, (x, y, z) -> {
			int dx = x - 32, dy = y - 32, dz = z - 32;
			// A sphere of radius 16 voxels around the volume's centre (32, 32, 32).
			return dx * dx + dy * dy + dz * dz < 16 * 16 ? 2500 : 0;
		}));
		BufferedImage frame = render(panel);
		assertTrue("centre lit", lit(frame, SIZE / 2, SIZE / 2));
		for (int[] corner : new int[][] { { 2, 2 }, { SIZE - 3, 2 }, { 2, SIZE - 3 }, { SIZE - 3, SIZE - 3 } })
			assertTrue("corner black", !lit(frame, corner[0], corner[1]));
		// the disc is round: as wide as high
		int w = 0, h = 0;
		for (int i = 0; i < SIZE; i++) {
			if (lit(frame, i, SIZE / 2))
				w++;
			if (lit(frame, SIZE / 2, i))
				h++;
		}
		assertTrue("disc width " + w, w > 10);
		// Horizontal and vertical lit runs through the centre may differ by up to 3 pixels.
		assertEquals(w, h, 3);
	}

	@Test
	public void turningTheViewHalfRoundShowsAnOffCentreBlockOnTheOtherSide() {
		// The block spans x 8..23, left of centre, and y and z 24..39, centred; so its image is
		// off centre horizontally.
		RayTracingPanel panel = load(Volumes.volume(N, 200, (x, y, z) -> Volumes.inBox(x, y, z, 8, 24, 24, 40, 24, 40) ? 2500 : 0));
		double before = litColumn(render(panel));
		assertTrue("block seen off centre: " + before, before >= 0 && Math.abs(before - SIZE / 2.0) > 8);

		// getPan is converted to degrees and 180 is added, turning the view half round.
		panel.setView(Math.toDegrees(panel.getPan()) + 180, 0, -1);
		double after = litColumn(render(panel));

		assertTrue("block seen again: " + after, after >= 0);
		// If before is 40, the block sits 24 columns left of centre 64, so after must be about 64
		// + 24 = 88.
		assertEquals("mirrored about the centre", SIZE / 2.0 - before, after - SIZE / 2.0, 3);
	}
}
