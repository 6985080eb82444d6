package belsatec.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * Going back and forth in an image's edit history: the user picks a row of the history list of
 * the image shown in an image control, and its undo controller undoes or redoes up to that row.
 */
public class ImageOpHistoryDlgTest {

	@Test
	public void pickingAnEarlierRowUndoesBackToItAndALaterOneRedoes() throws Exception {
		BufferedImage bi = new BufferedImage(64, 4, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 4; y++)
				bi.getRaster().setSample(x, y, 0, 4 * x);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		CDecodedImage cdi = new CDecodedImage(info, out.toByteArray());
		assertTrue(cdi.decode());

		ImageControl ctrl = new ImageControl(null, null, false, false, 0, 0);
		ctrl.setImage(cdi, true);
		CImageOp levels = new CImageOp(2);
		levels.setMinVal(64);
		levels.setMaxVal(192);
		ctrl.adjustmentAccepted(levels);
		ctrl.adjustmentAccepted(new CImageOp(4)); // invert
		ctrl.adjustmentAccepted(new CImageOp(6)); // blur
		ImageOpHistoryDlg history = new ImageOpHistoryDlg(cdi, ctrl.getUndoController());
		JList<?> list = find(history.getContentPane());
		assertEquals(4, list.getModel().getSize()); // the original and three adjustments
		assertEquals(3, list.getSelectedIndex());

		pick(ctrl, list, 1); // back to the levels alone
		assertEquals(2, cdi.getCImage().getImageOps().stream().filter(op -> op.getStatus() == 5).count());
		assertEquals(0, cdi.getDisplayImage(true).getRaster().getSample(16, 1, 0));
		assertEquals(1, list.getSelectedIndex());

		pick(ctrl, list, 2); // the invert again
		assertEquals(255, cdi.getDisplayImage(true).getRaster().getSample(16, 1, 0));

		pick(ctrl, list, 0); // the original image
		assertEquals(64, cdi.getDisplayImage(true).getRaster().getSample(16, 1, 0));
		assertNull(cdi.getLastUndoable());
	}

	/** Selects the row as a click would and waits until the controller has done the work. */
	private static void pick(ImageControl ctrl, JList<?> list, int row) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		IUndoListener l = new IUndoListener() {
			public void undoDone() {
				done.countDown();
			}

			public void revertToOriginalDone() {
				done.countDown();
			}
		};
		ctrl.getUndoController().addListener(l);
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(row));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> { }); // the list is refilled on the event thread too
		ctrl.getUndoController().removeListener(l);
	}

	private static JList<?> find(Component c) {
		if (c instanceof JList)
			return (JList<?>) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				JList<?> l = find(k);
				if (l != null)
					return l;
			}
		return null;
	}
}
