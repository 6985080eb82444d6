/*
 * Builds an RxViewer with no arguments and feeds its ViewerImporter files written into the
 * temporary folder: DICOM images, a PNG with an info file, a zip, a DICOMDIR and multi-frame
 * volumes. Most tests keep one order. First parseAutoImportImages or parseAutoImportFile queues
 * files and records their open types. Then autoImport(viewer, data) stores them through the
 * viewer's imaging proxy and chooses the patient to show. startViewer takes the viewer's private
 * ViewerData by reflection, because autoImport needs it beside the viewer. After each test, the
 * handlers and WindowGlue.app are restored and the viewer property is reset.
 */
package telravex.tools;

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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.imodule.IRxApplication;
import belsatec.types.ImgLoader;
import cyrerex.WindowGlue;
import ralradex.types.RxProperties;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import solmetra.melmetra.Person;
import solmetra.types.CPatient;
import telravex.model.ViewerData;
import telravex.ui.RxViewer;
import valroro.service.DcmImage;

/**
 * Importing files into the standalone viewer as RxViewer does it: files given on the command line
 * or found at start-up (a DICOM file, a 2D bitmap, a zip package, a DICOMDIR, a volume) are
 * queued, then imported into the viewer's store, and the patient to show is chosen.
 */
public class ViewerImporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Saved before the viewer is built, so restoreGlobals can put them back whatever the
	 * constructor changes.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler, threadHandler;
	private IRxApplication glueApp;
	private RxViewer viewer;
	private ViewerData data;

	@Before
	public void startViewer() throws Exception {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		threadHandler = Thread.currentThread().getUncaughtExceptionHandler();
		glueApp = WindowGlue.app;
		// With no arguments the store starts empty, which the image counts below depend on; the
		// empty-input test checks this.
		viewer = new RxViewer(new String[0]);
		// Read by reflection, so renaming m_ViewerData in RxViewer breaks these tests only at run
		// time.
		Field field = RxViewer.class.getDeclaredField("m_ViewerData");
		field.setAccessible(true);
		data = (ViewerData) field.get(viewer);
	}

	@After
	public void restoreGlobals() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		Thread.currentThread().setUncaughtExceptionHandler(threadHandler);
		RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER, Boolean.FALSE);
		WindowGlue.app = glueApp;
	}

	@Test
	public void importsADicomFileWithItsPatient() throws Exception {
		File file = saveImage(new File(tmp.getRoot(), "scan.dcm"), "Anna", "Virtanen", "P123");
		ViewerImporter importer = new ViewerImporter(viewer);

		// Queued first, imported second; getOpenTypeList then reports one entry for this single
		// DICOM file.
		importer.parseAutoImportImages(file.getPath());
		importer.autoImport(viewer, data);

		assertEquals(Arrays.asList(ViewerImporter.TYPE_2D_DICOM), importer.getOpenTypeList());
		CPatient patient = importer.getPatientToSet();
		assertEquals("Virtanen", patient.getLastName());
		assertEquals("P123", patient.getExternalID());
		LinkedList<ImageInfo> images = viewer.getImagingProxy().getImageInfos(null);
		assertEquals(1, images.size());
		assertEquals(3, images.getFirst().getImageType());
		// The stored image is linked to the person id of the patient the importer will show.
		assertEquals(patient.getPersonID(), images.getFirst().getPatientID());
		// The queue is empty once autoImport has run.
		assertFalse(importer.hasAutoimportImages());
		// Loading the patient's images back and fetching the full-size image shows that the pixels
		// were stored: the width is 3, as written.
		ImgLoader loader = new ImgLoader(patient);
		loader.loadImages(viewer.getImagingProxy(), null, false);
		assertTrue(ImgLoader.getFullSizedImage(loader.getImages().get(0), viewer.getImagingProxy(), null));
		assertEquals(3, loader.getImages().get(0).getOrigImage().getWidth());
	}

	@Test
	public void imports2dBitmapWithTheInfoFileOfDcmReader() throws Exception {
		File png = new File(tmp.getRoot(), "photo.png");
		// A 5 x 4 PNG carries no patient data of its own, so photo.txt beside it, in the layout
		// DcmReader writes, supplies the patient and the image type and date.
		ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		Files.write(new File(tmp.getRoot(), "photo.txt").toPath(), Arrays.asList("[PATIENT]", "FIRST_NAME=Anna",
				"FAMILYNAME=Virtanen", "EXTERNAL_ID=P123", "", "[IMAGE]", "DATE=20240115", "IMAGE_TYPE=4", "IMAGE_SUBTYPE=0"),
				StandardCharsets.UTF_8);
		ViewerImporter importer = new ViewerImporter(viewer);

		importer.parseAutoImportImages(png.getPath());
		importer.autoImport(viewer, data);

		assertEquals(Arrays.asList(ViewerImporter.TYPE_2D), importer.getOpenTypeList());
		assertEquals("Virtanen", importer.getPatientToSet().getLastName());
		ImageInfo info = viewer.getImagingProxy().getImageInfos(null).getFirst();
		assertEquals(4, info.getImageType());
		assertEquals(20240115, info.getImageDate());
		CImage stored = viewer.getImagingProxy().getCImage(info, true, false);
		// The stored bytes equal the PNG file byte for byte, so the bitmap is kept as read, not
		// decoded and encoded again.
		assertArrayEquals(Files.readAllBytes(png.toPath()), stored.getArrImage());
	}

	/** Zip packages are opened by the zip component, which stays locked without the purchased unlock code. */
	@Test
	public void zipPackageIsNotOpenedWhileTheZipComponentIsLocked() throws Exception {
		// The DICOM is written outside the zip's folder first and then copied into a single zip
		// entry.
		File dcm = saveImage(tmp.newFile("inzip.dcm"), "Anna", "Virtanen", "P123");
		File cloud = tmp.newFolder("cloud");
		File zip = new File(cloud, "case.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("scan.dcm"));
			out.write(Files.readAllBytes(dcm.toPath()));
			out.closeEntry();
		}
		ViewerImporter importer = new ViewerImporter(viewer);

		// The zip path goes straight to autoImportZipFiles, not through parseAutoImportImages.
		importer.autoImportZipFiles(Collections.singletonList(zip.getPath()));

		assertFalse(importer.hasAutoimportImages());
		assertTrue(importer.getOpenTypeList().isEmpty());
		// Nothing is extracted into a case folder beside the zip either.
		assertFalse(new File(cloud, "case/scan.dcm").exists());
	}

	@Test
	public void importsTheFilesADicomdirRefersTo() throws Exception {
		File folder = tmp.newFolder("cd");
		File images = new File(folder, "IMAGES");
		images.mkdirs();
		saveImage(new File(images, "IM1"), "Anna", "Virtanen", "P123");
		saveImage(new File(images, "IM2"), "Anna", "Virtanen", "P123");
		// Backslashes are doubled in Java source, so the file IDs are IMAGES\IM1 and IMAGES\IM2,
		// matching the files under the IMAGES folder.
		writeDicomdir(new File(folder, "DICOMDIR"), "IMAGES\\IM1", "IMAGES\\IM2");
		ViewerImporter importer = new ViewerImporter(viewer);

		// The folder is passed, not the DICOMDIR file; the importer finds the DICOMDIR in it and
		// reports it through getOpenedDicomDir.
		importer.parseAutoImportImages(folder.getPath());
		importer.autoImport(viewer, data);

		assertEquals(Arrays.asList(ViewerImporter.TYPE_DICOMDIR), importer.getOpenTypeList());
		assertEquals(new File(folder, "DICOMDIR"), importer.getOpenedDicomDir());
		assertEquals(2, viewer.getImagingProxy().getImageInfos(null).size());
		assertEquals("Virtanen", importer.getPatientToSet().getLastName());
	}

	@Test
	public void volumeOpensIn3dAndKeepsItsFilePath() throws Exception {
		File volume = writeVolume(new File(tmp.getRoot(), "vol.dcm"), 4, 3, 5);
		ViewerImporter importer = new ViewerImporter(viewer);

		importer.parseAutoImportImages(volume.getPath());
		// Known right after parsing, before any import: 4 * 3 * 5 = 60 voxels, the product of
		// columns, rows and frames.
		assertEquals(4 * 3 * 5, importer.getLargestAutoimportVolumeSize());
		importer.autoImport(viewer, data);

		assertEquals(Arrays.asList(ViewerImporter.TYPE_3D), importer.getOpenTypeList());
		ImageInfo info = viewer.getImagingProxy().getImageInfos(null).getFirst();
		assertEquals(5, info.getImageType());
		assertEquals(1, info.getImageSubType());
		assertEquals(6, info.getImageSource());
		// String attribute 1 of the stored image holds the volume's absolute path.
		assertEquals(volume.getAbsolutePath(), viewer.getImagingProxy().getCImage(info, false, false).getStringAttrib(1));
	}

	@Test
	public void volumeWithAContentFileBesideItOpensAsCombined() throws Exception {
		File volume = writeVolume(new File(tmp.getRoot(), "vol.dcm"), 2, 2, 2);
		// An empty vol.xml with the volume's base name is enough to change the open type, which is
		// checked right after parsing, with no import.
		Files.write(new File(tmp.getRoot(), "vol.xml").toPath(), new byte[0]);
		ViewerImporter importer = new ViewerImporter(viewer);

		importer.parseAutoImportImages(volume.getPath());

		assertEquals(Arrays.asList(ViewerImporter.TYPE_COMBINED), importer.getOpenTypeList());
	}

	@Test
	public void imagesOfSeveralPatientsAreShownUnderOneMultiplePatientsRecord() throws Exception {
		File anna = saveImage(new File(tmp.getRoot(), "anna.dcm"), "Anna", "Virtanen", "P1");
		File pekka = saveImage(new File(tmp.getRoot(), "pekka.dcm"), "Pekka", "Korhonen", "P2");
		ViewerImporter importer = new ViewerImporter(viewer);

		// Several paths go in one string, separated by '*'.
		importer.parseAutoImportImages(anna.getPath() + "*" + pekka.getPath());
		importer.autoImport(viewer, data);

		// Images of two different patients give the person Multiple Patients, and both images are
		// still stored.
		assertEquals("Multiple", importer.getPatientToSet().getFirstName());
		assertEquals("Patients", importer.getPatientToSet().getLastName());
		assertEquals(2, viewer.getImagingProxy().getImageInfos(null).size());
	}

	@Test
	public void missingAndNonDicomFilesAreSkippedAndABlankPatientIsShown() throws Exception {
		File notDicom = tmp.newFile("notes.dcm");
		Files.write(notDicom.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		File list = tmp.newFile("images.txt");
		// Besides a '#' comment line the list names notes.dcm, which holds plain text, and
		// missing.dcm, which is never written.
		Files.write(list.toPath(), Arrays.asList("# startup images", "notes.dcm", "missing.dcm"), StandardCharsets.UTF_8);
		ViewerImporter importer = new ViewerImporter(viewer);

		importer.parseAutoImportFile(list.getPath());
		// Neither entry is queued.
		assertFalse(importer.hasAutoimportImages());
		importer.autoImport(viewer, data);

		assertTrue(importer.getOpenTypeList().isEmpty());
		assertTrue(viewer.getImagingProxy().getImageInfos(null).isEmpty());
		// autoImport still runs with the empty queue and sets a patient whose last name is empty.
		assertEquals("", importer.getPatientToSet().getLastName());
	}

	/**
	 * Writes image type 3 as a 3 x 2 grey bitmap through the program's writer and returns the
	 * file, so a test can create and use it in one expression.
	 */
	private static File saveImage(File file, String firstName, String lastName, String externalId) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(3);
		info.setImageFormat("png");
		info.setImageDate(20240115);
		CDecodedImage image = new CDecodedImage(new CImage(info, null));
		image.setImage(new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY));
		Person p = new Person();
		p.setFirstName(firstName);
		p.setLastName(lastName);
		p.setExternalID(externalId);
		DcmImage.saveImage("AE", new CPatient(p, null), image, false, false, null, file.getPath(), null, false, false, 1, false, null,
				null, 0);
		return file;
	}

	/** A multi-frame CT volume of the given size, 16 bits a voxel. */
	private static File writeVolume(File file, int columns, int rows, int frames) throws Exception {
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, "UI", SOPClass.EnhancedCTImageStorage);
		put(list, TagFromName.SOPInstanceUID, "UI", "1.2.3.4.9");
		put(list, TagFromName.Modality, "CS", "CT");
		put(list, TagFromName.PatientName, "PN", "Virtanen^Anna");
		put(list, TagFromName.PatientID, "LO", "P123");
		put(list, TagFromName.PhotometricInterpretation, "CS", "MONOCHROME2");
		// NumberOfFrames goes in as an IS string, while rows, columns and bit counts go in as
		// numbers through putNumber.
		put(list, TagFromName.NumberOfFrames, "IS", Integer.toString(frames));
		putNumber(list, TagFromName.Rows, rows);
		putNumber(list, TagFromName.Columns, columns);
		putNumber(list, TagFromName.BitsAllocated, 16);
		putNumber(list, TagFromName.BitsStored, 16);
		putNumber(list, TagFromName.SamplesPerPixel, 1);
		OtherByteAttribute pixels = new OtherByteAttribute(TagFromName.PixelData);
		// Two bytes a voxel, all zero: 4 * 3 * 5 * 2 = 120 bytes for the 3D test.
		pixels.setValues(new byte[columns * rows * frames * 2]);
		list.put(pixels);
		try (OutputStream out = new FileOutputStream(file)) {
			list.write(out, TransferSyntax.ExplicitVRLittleEndian, true, true);
		}
		return file;
	}

	/** A DICOMDIR with one IMAGE record per referenced file ID (components separated by '\'). */
	private static void writeDicomdir(File file, String... fileIds) throws Exception {
		SequenceAttribute records = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
		for (String id : fileIds) {
			AttributeList image = new AttributeList();
			put(image, TagFromName.DirectoryRecordType, "CS", "IMAGE");
			StringAttribute ref = new StringAttribute(new AttributeTag(0x0004, 0x1500), "CS");
			// The regex is one literal backslash, so IMAGES\IM1 splits into the two values IMAGES
			// and IM1.
			for (String part : id.split("\\\\"))
				ref.addValue(part);
			image.put(ref);
			records.addItem(image);
		}
		AttributeList dir = new AttributeList();
		put(dir, TagFromName.MediaStorageSOPClassUID, "UI", "1.2.840.10008.1.3.10");
		put(dir, TagFromName.MediaStorageSOPInstanceUID, "UI", "1.2.3.4.7");
		dir.put(records);
		try (OutputStream out = new FileOutputStream(file)) {
			dir.write(out, TransferSyntax.ExplicitVRLittleEndian, true, true);
		}
	}

	private static void put(AttributeList list, AttributeTag tag, String vr, String value) {
		StringAttribute a = new StringAttribute(tag, vr);
		a.addValue(value);
		list.put(a);
	}

	private static void putNumber(AttributeList list, AttributeTag tag, int value) {
		// Every number is stored with VR US, so values must fit an unsigned 16-bit range, 0 to
		// 65535.
		NumericAttribute a = new NumericAttribute(tag, "US");
		a.addValue(value);
		list.put(a);
	}
}
