package valroro.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import solmetra.melmetra.Person;
import solmetra.types.CPatient;
import valroro.service.DcmImage;

/**
 * Turning a stored image into DICOM data (DicomDataSource: saved with DcmImage, read back and
 * written in the asked transfer syntax), as handed on to DICOM receivers.
 */
public class DicomDataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void turnsAStoredImageFileIntoDicom() throws Exception {
		BufferedImage bi = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		bi.getRaster().setSamples(0, 0, 3, 2, 0, new int[] { 0, 10, 20, 30, 40, 250 });
		File png = tmp.newFile("image.png");
		ImageIO.write(bi, "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageType(1);
		info.setImageFormat("png");
		info.setImageDate(20240115);
		CImage stored = new CImage(info, null);
		stored.replaceAttribute(1, png.getPath()); // the file of the stored image

		DicomDataSource source = new DicomDataSource(stored, null, patient());
		assertTrue(source.setTransferSyntax(TransferSyntax.ExplicitVRLittleEndian));
		byte[] dicom = source.getInputStream().readAllBytes();

		DcmImage back = new DcmImage();
		back.loadImage(dicom);
		assertEquals("Virtanen^Anna", Attribute.getSingleStringValueOrNull(back.getAttributeList(), TagFromName.PatientName));
		assertEquals(1, back.getCDImage().getImageInfo().getImageType());
		assertEquals(20240115, back.getCDImage().getImageInfo().getImageDate());
		assertArrayEquals(new int[] { 0, 10, 20, 30, 40, 250 },
				back.getCDImage().getOrigImage().getRaster().getSamples(0, 0, 3, 2, 0, (int[]) null));
	}

	@Test
	public void turnsAnImageStoredAsDicomIntoDicom() throws Exception {
		// an imported DICOM image is stored as its DICOM file, format "dcm"
		ImageInfo imported = new ImageInfo();
		imported.setImageType(3);
		imported.setImageFormat("png");
		CDecodedImage image = new CDecodedImage(new CImage(imported, null));
		image.setImage(new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY));
		image.getOrigImage().getRaster().setSample(2, 1, 0, 77);
		File file = tmp.newFile("image.dcm");
		DcmImage.saveImage("AE", patient(), image, false, false, null, file.getPath(), null, false, false, 1, false, null, null, 0);
		ImageInfo info = new ImageInfo();
		info.setImageType(3);
		info.setImageFormat("dcm");
		CImage stored = new CImage(info, null);
		stored.replaceAttribute(1, file.getPath());

		DicomDataSource source = new DicomDataSource(stored, null, patient());
		source.setTransferSyntax(TransferSyntax.ExplicitVRLittleEndian);
		DcmImage back = new DcmImage();
		back.loadImage(source.getInputStream().readAllBytes());

		assertEquals(77, back.getCDImage().getOrigImage().getRaster().getSample(2, 1, 0));
	}

	@Test
	public void turnsAVolumeIntoOneEnhancedCtObjectWithItsSlicesInOrder() throws Exception {
		DicomDataSource source = new DicomDataSource(volume(3), null, patient());
		source.setTransferSyntax(TransferSyntax.ExplicitVRLittleEndian);

		DcmImage back = new DcmImage();
		back.loadImage(source.getInputStream().readAllBytes());

		assertEquals(SOPClass.EnhancedCTImageStorage, Attribute.getSingleStringValueOrNull(back.getAttributeList(), TagFromName.SOPClassUID));
		RawImage raw = back.getCDImage().getCImage().getRawImage();
		assertEquals(3, raw.getNumFrames());
		assertArrayEquals(new short[][] { { 1000, 1001, 1002, 1003 }, { 1100, 1101, 1102, 1103 }, { 1200, 1201, 1202, 1203 } },
				raw.getData16());
		assertEquals(250, back.getCDImage().getImageInfo().getPixelSize());
	}

	@Test
	public void givesOneCtSliceObjectPerSliceFromTheTopDown() throws Exception {
		CImage volume = volume(3);

		LinkedList<AttributeList> slices = new DicomDataSource(volume, null, patient()).generateAttributeLists(null, false);

		assertEquals(3, slices.size());
		HashSet<String> uids = new HashSet<>();
		double previousZ = Double.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			AttributeList slice = slices.get(i);
			assertEquals(SOPClass.CTImageStorage, Attribute.getSingleStringValueOrNull(slice, TagFromName.SOPClassUID));
			assertEquals(Integer.toString(i + 1), Attribute.getSingleStringValueOrNull(slice, TagFromName.InstanceNumber));
			uids.add(Attribute.getSingleStringValueOrNull(slice, TagFromName.SOPInstanceUID));
			double z = Attribute.getDoubleValues(slice, TagFromName.ImagePositionPatient)[2];
			assertTrue(z < previousZ);
			previousZ = z;
		}
		assertEquals(3, uids.size());
		assertEquals(0.5, Attribute.getDoubleValues(slices.getFirst(), TagFromName.ImagePositionPatient)[2], 1e-9);
	}

	private static CPatient patient() {
		Person p = new Person();
		p.setFirstName("Anna");
		p.setLastName("Virtanen");
		p.setExternalID("P123");
		return new CPatient(p, null);
	}

	/** A CT volume of 2 x 2 voxels of 0.25 mm; slice f holds 1000 + 100 f + i. */
	private static CImage volume(int slices) {
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setImageFormat("dcm");
		info.setPixelSize(250);
		short[][] data = new short[slices][4];
		for (int f = 0; f < slices; f++)
			for (int i = 0; i < 4; i++)
				data[f][i] = (short) (1000 + 100 * f + i);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(2, 2, slices, data, null));
		return cimage;
	}
}
