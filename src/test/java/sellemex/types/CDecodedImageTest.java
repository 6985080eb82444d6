package sellemex.types;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import sellemex.melmetra.ImageInfo;

/**
 * The 2D image jobs on the decoded image as the X-ray module drives them: adjustments are added
 * with addImageOp (as ImageControl.adjustmentAccepted and its filter buttons do), undone, redone
 * and reverted (UndoController), and the image is rotated and mirrored with rotateAndRegen and
 * mirrorAndRegen (the buttons of ImageAdjustment).
 */
public class CDecodedImageTest {

	/** A gray image of the type (8 or 16 bit) whose value at column x is step*x, stored as PNG. */
	static CDecodedImage grayImage(int width, int height, int type, int step) throws Exception {
		BufferedImage bi = new BufferedImage(width, height, type);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				bi.getRaster().setSample(x, y, 0, step * x);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		ImageInfo info = new ImageInfo();
		info.setImageID(7);
		info.setImageType(2);
		info.setImageFormat("png");
		CDecodedImage cdi = new CDecodedImage(info, out.toByteArray());
		assertTrue(cdi.decode());
		return cdi;
	}

	static CDecodedImage grayImage(int width, int height) throws Exception {
		return grayImage(width, height, BufferedImage.TYPE_BYTE_GRAY, 4);
	}

	static int shown(CDecodedImage cdi, int x, int y) {
		return cdi.getDisplayImage(true).getRaster().getSample(x, y, 0);
	}

	static CImageOp levels(int min, int max, double gamma) {
		CImageOp op = new CImageOp(2);
		op.setMinVal(min);
		op.setMaxVal(max);
		op.setGamma(gamma);
		return op;
	}

	@Test
	public void levelsStretchTheChosenWindowToFullRange() throws Exception {
		CDecodedImage cdi = grayImage(64, 8);
		cdi.addImageOp(levels(64, 192, 1.0), false);
		assertEquals(0, shown(cdi, 8, 3));       // 32, below the window
		assertEquals(0, shown(cdi, 16, 3));      // 64, the low end
		assertEquals(128, shown(cdi, 32, 3), 1); // 128, the middle
		assertEquals(255, shown(cdi, 48, 3));    // 192, the high end
		assertEquals(255, shown(cdi, 60, 3));    // 240, above the window
		assertTrue(cdi.isModified());

		// a gamma above 1 brightens the middle tones
		cdi = grayImage(64, 8);
		cdi.addImageOp(levels(0, 255, 1.5), false);
		assertTrue(shown(cdi, 32, 3) > 150);
	}

	@Test
	public void levelsOfA12BitImageMapToTheDisplayRange() throws Exception {
		// 12-bit data in 16-bit samples: column x holds 64*x, up to 4032
		CDecodedImage cdi = grayImage(64, 8, BufferedImage.TYPE_USHORT_GRAY, 64);
		assertEquals(16, cdi.getBitsPerPixel());
		assertEquals(4095, cdi.getMaxGray());
		cdi.addImageOp(levels(1024, 3072, 1.0), false);
		assertEquals(0, shown(cdi, 16, 0));        // 1024
		assertEquals(128, shown(cdi, 32, 0), 2);   // 2048
		assertEquals(255, shown(cdi, 48, 0));      // 3072
	}

	@Test
	public void filterLimitedToARegionLeavesTheRestAlone() throws Exception {
		CDecodedImage cdi = grayImage(64, 16);
		CAnnotation roi = new CAnnotation(7, 9);
		roi.setPoint1(10, 4);
		roi.setPoint2(20, 12);
		cdi.getCImage().addAnnotation(roi);
		cdi.addImageOp(new CImageOp(4, roi), false); // invert
		assertEquals(255 - 60, shown(cdi, 15, 8));   // inside
		assertEquals(20, shown(cdi, 5, 8));          // left of it
		assertEquals(60, shown(cdi, 15, 2));         // above it
	}

	@Test
	public void undoRedoAndRevertStepThroughTheAdjustments() throws Exception {
		CDecodedImage cdi = grayImage(64, 8);
		cdi.addImageOp(levels(64, 192, 1.0), false);
		cdi.addImageOp(new CImageOp(4), false); // invert
		assertEquals(255, shown(cdi, 16, 0));
		assertTrue(cdi.undo());
		assertEquals(0, shown(cdi, 16, 0));
		assertTrue(cdi.undo());
		assertEquals(64, shown(cdi, 16, 0));
		assertFalse(cdi.undo());
		assertTrue(cdi.redo());
		assertEquals(0, shown(cdi, 16, 0));
		// a new adjustment drops the undone invert, so it cannot be redone any more
		cdi.addImageOp(levels(0, 128, 1.0), false);
		assertFalse(cdi.redo());
		assertEquals(255, shown(cdi, 40, 0));

		cdi.revertoToOriginal();
		assertEquals(160, shown(cdi, 40, 0));
		assertNull(cdi.getLastUndoable());
	}

	@Test
	public void rotatingAndMirroringKeepEveryPixel() throws Exception {
		// odd width, so the turn cannot hide behind a centre on whole pixels
		CDecodedImage cdi = grayImage(63, 10);
		cdi.addImageOp(levels(0, 255, 1.0), false);

		cdi.rotateAndRegen(90); // rotate left: the top right corner comes to the top left
		BufferedImage d = cdi.getDisplayImage(true);
		Raster r = d.getRaster();
		assertEquals(10, d.getWidth());
		assertEquals(63, d.getHeight());
		assertEquals(248, r.getSample(0, 0, 0));
		assertEquals(0, r.getSample(0, 62, 0));

		cdi.rotateAndRegen(270); // rotate right from the original
		r = cdi.getDisplayImage(true).getRaster();
		assertEquals(0, r.getSample(9, 0, 0));
		assertEquals(248, r.getSample(9, 62, 0));

		cdi.rotateAndRegen(180);
		d = cdi.getDisplayImage(true);
		assertEquals(63, d.getWidth());
		assertEquals(248, d.getRaster().getSample(0, 9, 0));
		assertEquals(0, d.getRaster().getSample(62, 0, 0));

		cdi.rotateAndRegen(0);
		cdi.mirrorAndRegen(1);
		r = cdi.getDisplayImage(true).getRaster();
		assertEquals(248, r.getSample(0, 0, 0));
		assertEquals(0, r.getSample(62, 0, 0));
		assertEquals(1, cdi.getCImage().getImageOps().size()); // the adjustment stays on
	}
}
