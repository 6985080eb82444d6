package sellemex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import belsatec.ui.ImageAlignmentTool;
import belsatec.ui.ImageControl;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * An image larger than the control when zoomed in (as a panoramic image turned upright): only the
 * visible part is scaled, and it must land where the whole image would be; the pan mode the frame
 * sets stays when it lets the image be moved between cells again; and a free rotation is kept as
 * an operation of the image after its earlier ones.
 */
public class ImageViewToolsTest {

	@Test
	public void theVisiblePartOfAZoomedImageIsShownInPlace() throws Exception {
		// 100 x 200 at zoom 2 is 200 x 400 on screen, higher than the 300 pixel control
		CDecodedImage cdi = ImageViewTest.image(100, 200, 0);
		ImageControl ctrl = ImageViewTest.control(cdi, 2.0);
		BufferedImage screen = ImageViewTest.paint(ctrl);
		for (int y : new int[] { 20, 80, 120, 140 }) {
			int rgb = screen.getRGB(ImageViewTest.sx(ctrl, 30) + 1, ImageViewTest.sy(ctrl, y) + 1);
			assertEquals("image row " + y, 30 + y, rgb & 0xff, 2);
		}
	}

	@Test
	public void panModeStaysWhenTheImageMayBeMovedAgain() throws Exception {
		ImageControl ctrl = ImageViewTest.control(ImageViewTest.image(800, 600, 0), 1.0);
		// as MainImageFrame.setModes does for a frame whose pan button is down
		ctrl.setPanMode(true);
		ctrl.enableImageControlMovement();
		ImageView v = ctrl.getImageView();
		java.awt.Point before = new java.awt.Point(v.getOffset());
		ImageViewTest.mouse(ctrl, MouseEvent.MOUSE_PRESSED, 200, 150, 1);
		ImageViewTest.mouse(ctrl, MouseEvent.MOUSE_DRAGGED, 150, 120, 0);
		ImageViewTest.mouse(ctrl, MouseEvent.MOUSE_RELEASED, 150, 120, 1);
		assertNotEquals(before, v.getOffset());
		assertEquals(before.x - 50, v.getOffset().x);
		assertEquals(before.y - 30, v.getOffset().y);
	}

	@Test
	public void aFreeRotationIsKeptAsAnOperationAfterTheEarlierOnes() throws Exception {
		CDecodedImage cdi = ImageViewTest.image(100, 80, 0);
		cdi.addImageOp(new CImageOp(4), false); // inverted
		ImageControl ctrl = ImageViewTest.control(cdi, 1.0);
		ImageAlignmentTool tool = new ImageAlignmentTool(ctrl, cdi, false);
		tool.setRotationPoint(50, 40);
		tool.setDragEnabled(true);
		tool.enableFreeRotate(true);
		// from right of the centre to below it: a quarter turn clockwise
		tool.mousePressed(event(ctrl, MouseEvent.MOUSE_PRESSED, 90, 40));
		tool.mouseDragged(event(ctrl, MouseEvent.MOUSE_DRAGGED, 50, 79));
		tool.mouseReleased(event(ctrl, MouseEvent.MOUSE_RELEASED, 50, 79));
		tool.enableCrop(true);
		tool.applyFinalCrop();

		java.util.LinkedList<CImageOp> ops = cdi.getCImage().getImageOps();
		assertEquals(2, ops.size());
		assertEquals(4, ops.getFirst().getOperationCode());
		assertEquals(14, ops.getLast().getOperationCode());
		assertEquals(90.0, ops.getLast().getParam(CImageOp.P_ROTATE_ANGLE), 1.0);
		// the original pixels stay; the processed image is inverted and turned about (50, 40):
		// image point (60, 40) shows what was at (50, 30), whose value 80 is inverted
		assertEquals(20, cdi.getOrigImage().getRaster().getSample(10, 10, 0));
		assertEquals(255 - 80, cdi.getImage().getRaster().getSample(60, 40, 0), 3);
	}

	private static MouseEvent event(ImageControl ctrl, int id, int imageX, int imageY) {
		return new MouseEvent(ctrl.getImagePanel(), id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
				ImageViewTest.sx(ctrl, imageX), ImageViewTest.sy(ctrl, imageY), 1, false, MouseEvent.BUTTON1);
	}
}
