/*
 * Tests LevelsDlg, built for an image control that shows a 64 by 8 grey ramp. Setting a window
 * must change the displayed image at once and report the change exactly once to the adjust
 * listener, as operation code 2 with the set limits. The original image must stay untouched.
 */
package belsatec.ui;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * Levels set in the levels panel beside the image (ImageAdjustment builds it for the selected
 * image control): the image shows the new window at once and the panel reports it as a levels
 * operation.
 */
public class LevelsDlgTest {

	@Test
	public void newLevelsAreShownAndReported() throws Exception {
		BufferedImage bi = new BufferedImage(64, 8, BufferedImage.TYPE_BYTE_GRAY);
		// Grey value is 4*x, so columns 16, 32 and 48 hold 64, 128 and 192.
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 8; y++)
				bi.getRaster().setSample(x, y, 0, 4 * x);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		CDecodedImage cdi = new CDecodedImage(info, out.toByteArray());
		assertTrue(cdi.decode());
		ImageControl ctrl = new ImageControl(null, null, false, false, 0, 0);
		ctrl.setImage(cdi, true);

		final List<CImageOp> reported = new ArrayList<>();
		LevelsDlg levels = new LevelsDlg(null, ctrl, ctrl, cdi.getImage(), ctrl.getImageView(), null);
		levels.addAdjustListener(new IAdjustListener() {
			public void adjustmentAccepted(CImageOp op) {
				reported.add(op);
			}

			public void adjustmentRejected() {
			}

			public void repaintFrame() {
			}
		});
		// The window 64..192 maps 64 to 0 and 192 to 255. The middle value 128 lands at (128 - 64)
		// * 255 / 128 = 127.5, hence the check for 128 allows a difference of 1.
		levels.setValues(64, 192, 1.0, 0);
		levels.updateValues();

		java.awt.image.Raster shown = cdi.getDisplayImage(true).getRaster();
		assertEquals(0, shown.getSample(16, 0, 0));
		assertEquals(128, shown.getSample(32, 0, 0), 1);
		assertEquals(255, shown.getSample(48, 0, 0));
		assertEquals(1, reported.size());
		assertEquals(2, reported.get(0).getOperationCode());
		assertEquals(64, reported.get(0).getMinVal());
		assertEquals(192, reported.get(0).getMaxVal());
		// The original raster still holds 64 at column 16, so the levels changed only what is
		// displayed.
		assertEquals(64, cdi.getOrigImage().getRaster().getSample(16, 0, 0));
	}
}
