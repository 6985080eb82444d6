package belsatec.ui;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * Contrast and brightness set by dragging over the image in an image control, with the dialog
 * that follows the drag and confirms the change.
 */
public class ContrastBrightnessDlgTest {

	@Test
	public void dragSetsContrastAndBrightnessAndOkKeepsThem() throws Exception {
		BufferedImage bi = new BufferedImage(256, 4, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 256; x++)
			for (int y = 0; y < 4; y++)
				bi.getRaster().setSample(x, y, 0, x);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		CDecodedImage cdi = new CDecodedImage(info, out.toByteArray());
		assertTrue(cdi.decode());

		ImageControl ctrl = new ImageControl(null, null, false, false, 0, 0);
		ctrl.setSize(400, 300);
		ctrl.doLayout();
		ctrl.setImage(cdi, true);
		ctrl.setAdjustContrastBrightnessMode(true, true);
		ContrastBrightnessDlg dlg = null;
		for (Window w : Window.getWindows())
			if (w instanceof ContrastBrightnessDlg && w.isShowing())
				dlg = (ContrastBrightnessDlg) w;
		assertNotNull(dlg);

		// right 20 (brightness) and down 40 (contrast)
		ImageControl.PanListener l = ctrl.getPanListener();
		l.mousePressed(event(ctrl, MouseEvent.MOUSE_PRESSED, 100, 100));
		l.mouseDragged(event(ctrl, MouseEvent.MOUSE_DRAGGED, 110, 120));
		l.mouseDragged(event(ctrl, MouseEvent.MOUSE_DRAGGED, 120, 140));
		l.mouseReleased(event(ctrl, MouseEvent.MOUSE_RELEASED, 120, 140));
		dlg.onOK();

		CImageOp op = cdi.getLastUndoable();
		assertEquals(1, op.getOperationCode());
		assertEquals(40, op.getContrast());
		assertEquals(20, op.getBrightness());
		// the values 40..215 are stretched over the full range, then raised by 20
		java.awt.image.Raster shown = cdi.getDisplayImage(true).getRaster();
		assertEquals(20, shown.getSample(30, 0, 0));
		assertEquals(148, shown.getSample(128, 0, 0), 1);
		assertEquals(255, shown.getSample(220, 0, 0));
		// the preview during the drag left the captured image as it was
		assertEquals(128, cdi.getOrigImage().getRaster().getSample(128, 0, 0));
	}

	private static MouseEvent event(ImageControl ctrl, int id, int x, int y) {
		return new MouseEvent(ctrl.getImagePanel(), id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1);
	}
}
