/*
 * The tests build DICOM data sets in memory with the DICOM library, write them to temporary files,
 * and read them back through DcmImage.loadFile. They check the image info, pixels and patient
 * fields that result. Other tests store decoded images with DcmImage.saveImage and load the file
 * back to compare samples or colours. One test decodes a bit-packed multi-frame segmentation into
 * one label per voxel. The helpers below put string and numeric attributes, pixel data, patients
 * and images together for these tests.
 */
package valroro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.NumericAttribute;
import com.lansazo.dicom.OtherByteAttribute;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.StringAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ToothMask;
import solmetra.melmetra.Person;
import solmetra.types.CPatient;
import valroro.pmdicom.StorageMsgIn;

/**
 * Importing DICOM files into the image model with DcmImage.loadFile (the import dialog, the
 * DICOMDIR import and the 3D segmentation import call it) and writing images with
 * DcmImage.saveImage as the import dialog stores them.
 */
public class DcmImageTest {

	/**
	 * Every file the tests write is created under this folder, which JUnit deletes after each
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void importsAnIntraoralImageOfAnotherVendor() throws Exception {
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, "UI", SOPClass.DigitalIntraoralXRayImageStorageForPresentation);
		put(list, TagFromName.SOPInstanceUID, "UI", "1.2.3.4.5");
		put(list, TagFromName.Modality, "CS", "IO");
		put(list, TagFromName.PatientName, "PN", "Virtanen^Anna");
		put(list, TagFromName.PatientID, "LO", "EXT-9");
		put(list, TagFromName.AcquisitionDate, "DA", "20230607");
		// A backslash separates the two spacing values; put splits on it. 0.02 mm is 20 µm, the
		// pixel size asserted below.
		put(list, TagFromName.PixelSpacing, "DS", "0.02\\0.02");
		AttributeList tooth = new AttributeList();
		put(tooth, TagFromName.CodeValue, "SH", "36");
		put(tooth, TagFromName.CodingSchemeDesignator, "SH", "ISO3950");
		SequenceAttribute teeth = new SequenceAttribute(TagFromName.PrimaryAnatomicStructureSequence);
		teeth.addItem(tooth);
		list.put(teeth);
		// 3 columns × 2 rows × 16 bits take 12 bytes, each sample a little-endian pair. The last
		// pair, 0xff then 0x0f, is 0x0fff = 4095, the sample at column 2, row 1.
		addPixels(list, 3, 2, 16, new byte[] { 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, (byte) 0xff, 0x0f });
		File file = write(list, TransferSyntax.ImplicitVRLittleEndian);

		DcmImage dcm = new DcmImage();
		assertFalse(dcm.loadFile(file));

		CDecodedImage image = dcm.getCDImage();
		ImageInfo info = image.getImageInfo();
		assertEquals(3, info.getImageType());
		assertEquals(20, info.getPixelSize());
		// The acquisition date comes back as the integer yyyymmdd.
		assertEquals(20230607, info.getImageDate());
		// The expected mask is built from a selection holding only tooth 36, looked up by its FDI
		// code.
		assertEquals(ToothMask.makeToothMask(selection(ToothMask.toothIndexFDI("36", false))), info.getToothMask());
		assertEquals(4095, image.getOrigImage().getRaster().getSample(2, 1, 0));
		// The patient is read from the attribute list the loader kept. The first name is the
		// component after the caret in the person name.
		CPatient patient = StorageMsgIn.patientFromAttribList(dcm.getAttributeList());
		assertEquals("Anna", patient.getFirstName());
		assertEquals("EXT-9", patient.getExternalID());
	}

	@Test
	public void anImageStoredCompressedLoadsBackWithItsPixels() throws Exception {
		// Six 16-bit samples, row by row, up to 4095, so a lossy round trip would show in the
		// comparison.
		CDecodedImage image = image(new BufferedImage(3, 2, BufferedImage.TYPE_USHORT_GRAY), 2);
		image.getOrigImage().getRaster().setSamples(0, 0, 3, 2, 0, new int[] { 0, 1, 2, 300, 4000, 4095 });
		String path = new File(tmp.getRoot(), "converted.dcm").getPath();

		// as the import dialog stores a DICOM image with compression (mode 195)
		DcmImage.saveImage("DUMMY", patient(), image, false, false, null, path, null, false, false, 1, false, null, null, 195);

		DcmImage dcm = new DcmImage();
		assertTrue(dcm.loadFile(new File(path)));
		assertArrayEquals(new int[] { 0, 1, 2, 300, 4000, 4095 },
				dcm.getCDImage().getOrigImage().getRaster().getSamples(0, 0, 3, 2, 0, (int[]) null));
	}

	@Test
	public void aColourPhotoKeepsItsColours() throws Exception {
		// Two pixels whose red, green and blue values all differ, so swapped or merged channels
		// would fail the checks.
		BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, 0xff8000);
		rgb.setRGB(1, 0, 0x0080ff);
		String path = new File(tmp.getRoot(), "photo.dcm").getPath();

		DcmImage.saveImage("DUMMY", patient(), image(rgb, 4), false, false, null, path, null, false, false, 1, false, null, null, 0);

		DcmImage dcm = new DcmImage();
		dcm.loadFile(new File(path));
		BufferedImage back = dcm.getCDImage().getOrigImage();
		assertEquals(4, dcm.getCDImage().getImageInfo().getImageType());
		// Colours are compared on their low 24 bits so the alpha byte does not matter.
		assertEquals(0xff8000, back.getRGB(0, 0) & 0xffffff);
		assertEquals(0x0080ff, back.getRGB(1, 0) & 0xffffff);
	}

	@Test
	public void readsTheLabelsOfABitPackedSegmentation() throws Exception {
		// two frames of 3 x 3, packed without padding between frames, least significant bit first
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, "UI", SOPClass.SegmentationStorage);
		put(list, TagFromName.SOPInstanceUID, "UI", "1.2.3.4.6");
		put(list, TagFromName.NumberOfFrames, "IS", "2");
		// 18 bits, least significant first. Byte 0 sets pixels 0 and 7, byte 1 sets pixels 8 and
		// 9, and bit 1 of byte 2 sets pixel 17. The second frame starts at bit 1 of byte 1, which
		// gives the expected array below.
		addPixels(list, 3, 3, 1, new byte[] { (byte) 0b1000_0001, (byte) 0b0000_0011, 0b10 });
		File file = write(list, TransferSyntax.ExplicitVRLittleEndian);

		DcmImage dcm = new DcmImage();
		dcm.loadFile(file, true);

		assertArrayEquals(new short[] { 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1 }, dcm.getSegmentationAsShortArray());
	}

	// ------------------------------------------------------------------ data

	private static CPatient patient() {
		Person p = new Person();
		p.setFirstName("Anna");
		p.setLastName("Virtanen");
		return new CPatient(p, null);
	}

	/**
	 * A decoded image of the given type around a CImage whose info names the png format, holding
	 * the given BufferedImage.
	 */
	private static CDecodedImage image(BufferedImage bi, int type) {
		ImageInfo info = new ImageInfo();
		info.setImageType(type);
		info.setImageFormat("png");
		CDecodedImage cdi = new CDecodedImage(new CImage(info, null));
		cdi.setImage(bi);
		return cdi;
	}

	/**
	 * Starts from the selection of an empty mask and marks one tooth index.
	 */
	private static boolean[] selection(int index) {
		boolean[] s = ToothMask.selectionFromToothMask(0);
		s[index] = true;
		return s;
	}

	/**
	 * Describes a single-sample MONOCHROME2 image. BitsStored is 12 when 16 bits are allocated and
	 * equal to BitsAllocated otherwise. The raw bytes are stored as OB PixelData.
	 */
	private static void addPixels(AttributeList list, int columns, int rows, int bits, byte[] pixels) {
		putNumber(list, TagFromName.Rows, rows);
		putNumber(list, TagFromName.Columns, columns);
		putNumber(list, TagFromName.BitsAllocated, bits);
		putNumber(list, TagFromName.BitsStored, bits == 16 ? 12 : bits);
		putNumber(list, TagFromName.SamplesPerPixel, 1);
		put(list, TagFromName.PhotometricInterpretation, "CS", "MONOCHROME2");
		OtherByteAttribute data = new OtherByteAttribute(TagFromName.PixelData);
		data.setValues(pixels);
		list.put(data);
	}

	private static void put(AttributeList list, AttributeTag tag, String vr, String value) {
		StringAttribute a = new StringAttribute(tag, vr);
		// The regex "\\\\" matches one backslash, the DICOM separator between multiple values.
		for (String v : value.split("\\\\"))
			a.addValue(v);
		list.put(a);
	}

	private static void putNumber(AttributeList list, AttributeTag tag, int value) {
		// Numbers are stored with VR US, unsigned 16-bit.
		NumericAttribute a = new NumericAttribute(tag, "US");
		a.addValue(value);
		list.put(a);
	}

	/**
	 * Writes the list in the given transfer syntax to a new temporary file; try-with-resources
	 * closes the stream before the file is read.
	 */
	private File write(AttributeList list, String transferSyntax) throws Exception {
		File file = tmp.newFile();
		try (OutputStream out = new FileOutputStream(file)) {
			list.write(out, transferSyntax, true, true);
		}
		return file;
	}
}
