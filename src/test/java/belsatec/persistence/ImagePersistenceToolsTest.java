/*
 * Tests that an edited image comes back after it is saved through
 * ImagePersistenceTools.updateImage and read again from a ViewerData store. setUp puts a 64 by 16
 * grey PNG into the store and routes the imaging proxy's two-argument updateImage to it. The open
 * helper reads the image back with clean records and decodes it, and close saves it. Each test
 * edits the image, closes it, opens it again and checks that the edit is there.
 */
package belsatec.persistence;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import solmetra.melmetra.Person;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import telravex.model.ViewerData;

/**
 * Saving an edited image when its frame is closed (MultiImageFrame calls updateImage) and opening it
 * again: the viewer's image store stands behind the imaging proxy, as in the standalone viewer.
 */
public class ImagePersistenceToolsTest {

	private ViewerData m_Store;
	private IImagingProxy m_Proxy;
	private CUser m_User;
	private ImageInfo m_Info;

	@Before
	public void setUp() throws Exception {
		m_Store = new ViewerData();
		// only the calls the save makes reach the store
		m_Proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (p, m, a) -> {
					// The dynamic proxy answers only a two-argument updateImage, passing the first
					// argument to the store and ignoring the second; any other call throws, so a
					// save that needs more of the proxy fails the test.
					if (m.getName().equals("updateImage") && a.length == 2)
						return m_Store.updateImage((CImage) a[0]);
					throw new UnsupportedOperationException(m.getName());
				});
		m_User = new CUser(new CPerson(new Person(), null, null), null, null, null);
		m_User.setUserToken("token");

		BufferedImage bi = new BufferedImage(64, 16, BufferedImage.TYPE_BYTE_GRAY);
		// Each column's grey value is 4*x, so column 48 holds 192, the top of the levels window
		// used in the adjustment test.
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 16; y++)
				bi.getRaster().setSample(x, y, 0, 4 * x);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		ImageInfo info = new ImageInfo();
		info.setImageType(2);
		info.setImageFormat("png");
		// insertImage returns the stored record, and open later looks the image up by that
		// record's ImageInfo, not by the local info.
		CImage stored = m_Store.insertImage(null, null, new CImage(info, null), out.toByteArray(), 0, false);
		m_Info = stored.getImageInfo();
	}

	/** The image as opened from the store, with its records as clean as a fresh load. */
	private CDecodedImage open() throws Exception {
		CImage cimage = m_Store.getCImage(m_Proxy, m_Info, true, false);
		cimage.getImageInfo().setClean();
		for (CImageOp op : cimage.getImageOps())
			op.getImageOperation().setClean();
		for (CAnnotation a : cimage.getCAnnotations())
			a.getAnnotation().setClean();
		CDecodedImage cdi = new CDecodedImage(cimage);
		// open fails the test right here if the stored bytes cannot be decoded.
		assertTrue(cdi.decode());
		return cdi;
	}

	private boolean close(CDecodedImage cdi) {
		return ImagePersistenceTools.updateImage(m_Proxy, cdi, false, m_User, null);
	}

	@Test
	public void annotationIsStoredAndShownAgain() throws Exception {
		CDecodedImage cdi = open();
		ImageView view = new ImageView(cdi);
		javax.swing.JPanel screen = new javax.swing.JPanel();
		screen.setSize(64, 16);
		view.setParent(screen);
		// The view gets a 64 by 16 parent, the image's own size, and is scaled before the
		// annotation is added, which is why text placed at (30, 5) is expected back at (30, 5) at
		// scale 1.0.
		view.makeScaledImage(true);
		assertTrue(view.addTextAnnotation(30, 5, "caries"));
		assertTrue(close(cdi));

		CDecodedImage again = open();
		CAnnotation text = again.getCImage().getCAnnotationByType(11);
		assertNotNull(text);
		assertEquals("caries", text.getText());
		assertEquals(30, text.getX1(1.0));
		assertEquals(5, text.getY1(1.0));
	}

	@Test
	public void adjustmentAloneIsStoredAndShownAgain() throws Exception {
		CDecodedImage cdi = open();
		CImageOp levels = new CImageOp(2);
		// A levels window of 64..192: the grey 192 at column 48 is the top of the window and shows
		// as 255.
		levels.setMinVal(64);
		levels.setMaxVal(192);
		cdi.addImageOp(levels, false);
		assertEquals(255, cdi.getDisplayImage(true).getRaster().getSample(48, 0, 0));
		assertTrue(close(cdi));

		CDecodedImage again = open();
		// Exactly one op comes back, so the save neither dropped nor doubled the levels;
		// regenerateImage then applies it again before the same pixel check.
		assertEquals(1, again.getCImage().getImageOps().size());
		again.regenerateImage();
		assertEquals(255, again.getDisplayImage(true).getRaster().getSample(48, 0, 0));
	}
}
