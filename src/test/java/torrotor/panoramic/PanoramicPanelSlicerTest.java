package torrotor.panoramic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

import sellemex.math.RxVector3;
import torrotor.module.ImageController;
import torrotor.module.Volumes;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceViewOptions;

/**
 * The panoramic view: the default curve laid into a newly opened volume and the panoramic image
 * sampled along it, with the slice model and slicer joined as PanoramicPanel joins them.
 */
public class PanoramicPanelSlicerTest {

	private static final int N = 64;

	/**
	 * 64 mm cube (1 mm voxels): a bone layer at z 20..29 everywhere, denser soft tissue on the
	 * patient's side x < 32 than on the other side.
	 */
	private static ImageController openVolume() {
		return Volumes.open(Volumes.volume(N, 1000, (x, y, z) -> (z >= 20 && z < 30) ? 2000 : (x < 32 ? 600 : 300)));
	}

	private static VolumeSlicerParams params(PanoramicPanelSlicer slicer, SliceModelPanoramic model, ArrayList<RxVector3[]> curve,
			int minZ, int maxZ) {
		VolumeSlicerOptions opts = new VolumeSlicerOptions();
		opts.m_Width = curve.size();
		opts.m_Height = maxZ - minZ;
		opts.m_MinZ = minZ;
		opts.m_MaxZ = maxZ;
		opts.m_Thickness = 3;
		opts.m_Slice = model.getCurrentPanoramic();
		opts.m_PixelSize_mm = model.getPixelSize();
		opts.m_interpolate = true;
		VolumeSlicerParams params = new VolumeSlicerParams(opts);
		params.m_ImageOpts = new SliceViewOptions();
		params.m_RendOpts = slicer.getRenderImagePreset(params.m_ImageOpts);
		params.m_panPnts = curve;
		params.m_Stop = SimpleStoppable.create();
		return params;
	}

	private static int grey(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xff;
	}

	@Test
	public void panoramicImageAlongTheStandardCurveShowsTheBoneLayerFromSideToSide() {
		ImageController controller = openVolume();
		SliceModelPanoramic model = new SliceModelPanoramic(controller, "P", null, true);
		model.resetData("P");
		assertEquals(3, model.getPanoramicCurves().size());
		ArrayList<RxVector3[]> curve = model.getRotatedVec3Spline(true, model.getCurrentPanoramic());
		assertTrue(curve.size() > 50);
		for (RxVector3[] p : curve) {
			assertTrue("curve point inside the volume: " + p[0], p[0].x >= 0 && p[0].x < N && p[0].y >= 0 && p[0].y < N);
		}
		// the curve runs from one side of the jaw over the front teeth to the other side
		assertTrue(curve.get(0)[0].x < 10 && curve.get(curve.size() - 1)[0].x > N - 10);

		PanoramicPanelSlicer slicer = new PanoramicPanelSlicer(model, controller);
		BufferedImage[] shown = new BufferedImage[1];
		slicer.setObserver((image, w, h) -> shown[0] = image);
		BufferedImage image = slicer.regenerateSync(params(slicer, model, curve, 0, N));

		assertNotNull(image);
		assertSame(image, shown[0]);
		assertEquals(curve.size(), image.getWidth());
		assertEquals(N, image.getHeight());
		int last = image.getWidth() - 1;
		for (int x : new int[] { 0, last / 2, last }) {
			for (int z = 20; z < 30; z++)
				assertEquals("bone at column " + x + " row " + z, 255, grey(image, x, z));
			assertTrue(grey(image, x, 10) < 128 && grey(image, x, 40) < 128);
		}
		// the patient's denser side is at the start of the image
		assertTrue(grey(image, 0, 10) > grey(image, last, 10));
	}

	@Test
	public void narrowingTheDataRangeMakesANewImageInsteadOfReusingTheStoredSlice() {
		ImageController controller = openVolume();
		SliceModelPanoramic model = new SliceModelPanoramic(controller, "P", null, true);
		model.resetData("P");
		ArrayList<RxVector3[]> curve = model.getRotatedVec3Spline(true, model.getCurrentPanoramic());
		PanoramicPanelSlicer slicer = new PanoramicPanelSlicer(model, controller);
		slicer.setObserver((image, w, h) -> {
		});
		assertEquals(N, slicer.regenerateSync(params(slicer, model, curve, 0, N)).getHeight());
		BufferedImage image = slicer.regenerateSync(params(slicer, model, curve, 15, 35));
		assertEquals(20, image.getHeight());
		// row r shows z = 15 + r: the bone layer z 20..29 is on rows 5..14
		int mid = image.getWidth() / 2;
		assertTrue(grey(image, mid, 4) < 128);
		for (int r = 5; r < 15; r++)
			assertEquals(255, grey(image, mid, r));
		assertTrue(grey(image, mid, 15) < 128);
	}
}
