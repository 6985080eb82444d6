/*
 * Tests ImgExporter's two file exports on a 64 by 48 gray image whose only non-zero pixel is 200
 * at (3, 1), so each check can find the image content in the written file. exportImage writes the
 * image as an ImageView paints it, and exportDicomImage writes a DICOM file that is loaded back
 * with DcmImage to read its attributes and pixels. The patient helper supplies the name, ID and
 * birth date the DICOM export must hide.
 */
package renvitec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.TagFromName;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.imodule.IRxApplication;
import sellemex.melmetra.ImageInfo;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import solmetra.melmetra.Person;
import solmetra.types.CPatient;
import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;

/**
 * Exporting 2D images to files with ImgExporter, as the 2D module and the image frame call it:
 * as the view shows the image, and as DICOM.
 */
public class ImgExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsAnImportedDicomImageAsShownAsPng() throws Exception {
		CDecodedImage image = image();
		// Though the format is dcm, the returned path ends in .png: painting through the view
		// writes a PNG file.
		image.getImageInfo().setImageFormat("dcm");
		File folder = tmp.getRoot();

		// as the image frame exports for a portal: in the image's own format, as the view paints it
		String path = ImgExporter.exportImage(null, folder.getPath(), "12", image, 1, 1, 0, false, image.getImageInfo().getImageFormat(),
				null, false, false, false, null, null, new ImageView(image), true);

		assertEquals(new File(folder, "12.png").getPath(), path);
		BufferedImage written = ImageIO.read(new File(path));
		assertEquals(64, written.getWidth());
		assertEquals(48, written.getHeight());
		// The gray value 200 is 0xc8, so the painted pixel reads back as 0xc8c8c8 with equal red,
		// green and blue.
		assertEquals(0xc8c8c8, written.getRGB(3, 1) & 0xffffff);
	}

	@Test
	public void exportsAnAnonymizedDicomFile() throws Exception {
		CDecodedImage image = image();

		// With full anonymization the name becomes ANONYMOUS, the patient ID is replaced and the
		// birth date dropped, while the pixel data still holds 200 at (3, 1).
		String path = ImgExporter.exportDicomImage(null, patient(), null, null, application(), image, tmp.getRoot().getPath(), "12", false,
				true, false);

		assertEquals(new File(tmp.getRoot(), "12.dcm").getPath(), path);
		DcmImage back = new DcmImage();
		back.loadFile(new File(path));
		assertEquals("ANONYMOUS", Attribute.getSingleStringValueOrNull(back.getAttributeList(), TagFromName.PatientName));
		assertNotEquals("P123", Attribute.getSingleStringValueOrNull(back.getAttributeList(), TagFromName.PatientID));
		assertNull(Attribute.getSingleStringValueOrNull(back.getAttributeList(), TagFromName.PatientBirthDate));
		assertEquals(200, back.getCDImage().getOrigImage().getRaster().getSample(3, 1, 0));
	}

	@Test
	public void aCloudExportWithTheNameHiddenCarriesNoName() throws Exception {
		// as the 2D module exports a DICOM image into a cloud package with "anonymize name only"
		String path = ImgExporter.exportDicomImage(null, patient(), null, null, application(), image(), tmp.getRoot().getPath(), "12",
				true, false, true);

		DcmImage back = new DcmImage();
		back.loadFile(new File(path));
		assertEquals("ANONYMOUS", Attribute.getSingleStringValueOrNull(back.getAttributeList(), TagFromName.PatientName));
		// With the name-only flag the external patient ID stays, while converting the attributes
		// back to a patient shows that neither the first nor the last name survives.
		assertEquals("P123", Attribute.getSingleStringValueOrNull(back.getAttributeList(), TagFromName.PatientID));
		CPatient read = StorageMsgIn.patientFromAttribList(back.getAttributeList());
		assertNotEquals("Anna", read.getFirstName());
		assertNotEquals("Virtanen", read.getLastName());
	}

	private static CDecodedImage image() {
		ImageInfo info = new ImageInfo();
		info.setImageID(12);
		info.setImageType(1);
		info.setImageFormat("png");
		info.setImageDate(20240115);
		BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
		bi.getRaster().setSample(3, 1, 0, 200);
		CDecodedImage cdi = new CDecodedImage(new CImage(info, null));
		cdi.setImage(bi);
		return cdi;
	}

	private static CPatient patient() {
		Person p = new Person();
		p.setFirstName("Anna");
		p.setLastName("Virtanen");
		p.setExternalID("P123");
		p.setDateOfBirth(19800101);
		return new CPatient(p, null);
	}

	/** An application without workstation, proxies or window. */
	private static IRxApplication application() {
		return (IRxApplication) Proxy.newProxyInstance(IRxApplication.class.getClassLoader(), new Class<?>[] { IRxApplication.class },
				(proxy, method, args) -> {
					Class<?> r = method.getReturnType();
					// Returns false for boolean methods, 0 for other primitive returns, and null
					// for object and void returns.
					return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? 0 : null;
				});
	}
}
