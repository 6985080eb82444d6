package sellemex.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.ui.ImageControl;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;

/**
 * Viewing, zooming and measuring on an image as the X-ray module's image control drives the view:
 * the control is painted like the screen and gets the user's mouse events.
 */
public class ImageViewTest {

	/** A gray image whose value at (x, y) is (x + y) % 256, with the pixel size in micrometres. */
	static CDecodedImage image(int w, int h, int pixelSizeMicrons) throws Exception {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bi.getRaster().setSample(x, y, 0, (x + y) % 256);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		ImageInfo info = new ImageInfo();
		info.setImageID(3);
		info.setImageType(2);
		info.setPixelSize(pixelSizeMicrons);
		CDecodedImage cdi = new CDecodedImage(info, out.toByteArray());
		assertTrue(cdi.decode());
		return cdi;
	}

	/** A 400x300 control showing the image at the zoom, painted once. */
	static ImageControl control(CDecodedImage cdi, double zoom) {
		ImageControl ctrl = new ImageControl(null, null, false, false, 0, 0);
		ctrl.setSize(400, 300);
		ctrl.doLayout();
		ctrl.setImage(cdi, true, false, false);
		ctrl.setImageScale(zoom);
		paint(ctrl);
		return ctrl;
	}

	static BufferedImage paint(ImageControl ctrl) {
		JPanel p = ctrl.getImagePanel();
		BufferedImage canvas = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas.createGraphics();
		p.paint(g);
		g.dispose();
		return canvas;
	}

	static void mouse(ImageControl ctrl, int id, int x, int y, int clicks) {
		MouseEvent e = new MouseEvent(ctrl.getImagePanel(), id, System.currentTimeMillis(),
				MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1);
		ImageControl.PanListener l = ctrl.getPanListener();
		if (id == MouseEvent.MOUSE_PRESSED)
			l.mousePressed(e);
		else if (id == MouseEvent.MOUSE_RELEASED)
			l.mouseReleased(e);
		else if (id == MouseEvent.MOUSE_CLICKED)
			l.mouseClicked(e);
		else if (id == MouseEvent.MOUSE_DRAGGED)
			l.mouseDragged(e);
	}

	/** One click; clicks is 2 for the second click of a double click. */
	static void click(ImageControl ctrl, int x, int y, int clicks) {
		mouse(ctrl, MouseEvent.MOUSE_PRESSED, x, y, clicks);
		mouse(ctrl, MouseEvent.MOUSE_RELEASED, x, y, clicks);
		mouse(ctrl, MouseEvent.MOUSE_CLICKED, x, y, clicks);
	}

	/** Screen x and y of an image point: the image sits at the view's offset, scaled by its zoom. */
	static int sx(ImageControl ctrl, int x) {
		ImageView v = ctrl.getImageView();
		return v.getOffset().x + (int) Math.round(x * v.getZoomFactor());
	}

	static int sy(ImageControl ctrl, int y) {
		ImageView v = ctrl.getImageView();
		return v.getOffset().y + (int) Math.round(y * v.getZoomFactor());
	}

	/** The polyline measurement the user clicks through image points, ending with a double click. */
	static CAnnotation measure(ImageControl ctrl, int... xy) {
		for (int i = 0; i < xy.length; i += 2)
			click(ctrl, sx(ctrl, xy[i]), sy(ctrl, xy[i + 1]), 1);
		click(ctrl, sx(ctrl, xy[xy.length - 2]), sy(ctrl, xy[xy.length - 1]), 2);
		paint(ctrl);
		LinkedList<CAnnotation> annos = ctrl.getImageView().getCImage().getActiveCAnnotations();
		return annos.isEmpty() ? null : annos.getLast();
	}

	@Test
	public void zoomedGrayImageIsShownScaled() throws Exception {
		CDecodedImage cdi = image(100, 80, 0);
		ImageControl ctrl = control(cdi, 2.0);
		BufferedImage screen = paint(ctrl);
		// image pixel (30, 20) has value 50 and covers two by two screen pixels
		int rgb = screen.getRGB(sx(ctrl, 30) + 1, sy(ctrl, 20) + 1);
		assertEquals(50, rgb & 0xff, 2);
		assertEquals(50, (rgb >> 16) & 0xff, 2);
	}

	@Test
	public void wheelZoomKeepsThePointUnderTheMouse() throws Exception {
		ImageControl ctrl = control(image(800, 600, 0), 1.0);
		ImageView v = ctrl.getImageView();
		java.awt.Point before = v.convertToImagePoint(200, 150);
		ctrl.getPanListener().mouseWheelMoved(new MouseWheelEvent(ctrl.getImagePanel(), MouseEvent.MOUSE_WHEEL,
				0, 0, 200, 150, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		assertTrue(v.getZoomFactor() > 1.0);
		assertEquals(before.x, v.convertToImagePoint(200, 150).x, 1);
		assertEquals(before.y, v.convertToImagePoint(200, 150).y, 1);
	}

	@Test
	public void lengthIsMeasuredInMillimetresOfTheImage() throws Exception {
		CDecodedImage cdi = image(200, 100, 100); // 0.1 mm pixels
		ImageControl ctrl = control(cdi, 2.0);
		ctrl.setMeasureLengthMode(true);
		CAnnotation len = measure(ctrl, 10, 10, 110, 10); // 100 pixels
		assertNotNull(len);
		assertEquals(20, len.getType());
		assertEquals(10, len.getX1(1.0));
		assertEquals(110, len.getAnnotation().getX2());
		assertEquals(100.0, len.calcUncalibratedLength(), 0.01);
		assertEquals("10.0 mm", len.getMeasurementResult());
		assertEquals("10.0 mm", len.getMeasurementTextAnnotations().getFirst().getText());
	}

	@Test
	public void angleIsMeasuredAtTheMiddlePoint() throws Exception {
		ImageControl ctrl = control(image(200, 100, 100), 2.0);
		ctrl.setMeasureAngleMode(true);
		CAnnotation angle = measure(ctrl, 60, 10, 10, 10, 10, 60);
		assertEquals(21, angle.getType());
		assertEquals("90.0\u00b0", angle.getMeasurementResult());
	}

	@Test
	public void calibrationLineSetsThePixelSize() throws Exception {
		CDecodedImage cdi = image(200, 100, 0); // not calibrated
		ImageControl ctrl = control(cdi, 2.0);
		assertFalse(cdi.getCImage().isCalibrated());
		ctrl.setCalibrationMode(true);
		answerInputDialog("25");
		// a 100 pixel line that the user says is 25 mm long
		mouse(ctrl, MouseEvent.MOUSE_PRESSED, sx(ctrl, 10), sy(ctrl, 20), 1);
		mouse(ctrl, MouseEvent.MOUSE_DRAGGED, sx(ctrl, 60), sy(ctrl, 20), 0);
		mouse(ctrl, MouseEvent.MOUSE_RELEASED, sx(ctrl, 110), sy(ctrl, 20), 1);
		assertEquals(0.25, cdi.getCImage().getCalibScale(), 1e-9);
		assertNull(cdi.getCImage().getCAnnotationByType(50)); // the line itself is not kept

		ctrl.setMeasureLengthMode(true);
		CAnnotation len = measure(ctrl, 10, 30, 50, 30); // 40 pixels
		assertEquals("10.0 mm", len.getMeasurementResult());
	}

	/** Types the answer into the next input dialog and confirms it. */
	static void answerInputDialog(final String answer) {
		Thread t = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					final JOptionPane pane = find(w);
					if (w.isShowing() && pane != null) {
						SwingUtilities.invokeLater(() -> {
							pane.setInputValue(answer);
							pane.setValue(JOptionPane.OK_OPTION);
						});
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static JOptionPane find(Component c) {
		if (c instanceof JOptionPane)
			return (JOptionPane) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				JOptionPane p = find(k);
				if (p != null)
					return p;
			}
		return null;
	}
}
