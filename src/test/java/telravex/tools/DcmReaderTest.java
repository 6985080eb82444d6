/*
 * Runs DcmReader.main on images built in a JUnit temporary folder and compares the text files it
 * writes with the expected [PATIENT] and [IMAGE] lines. Input comes from two writers: saveImage
 * uses the program's own DcmImage.saveImage, while writeCtSlice and writeDicomdir build attribute
 * lists by hand through put and write them as explicit VR little endian. Each test passes main a
 * source path and an output folder that does not exist yet. It then reads back the .txt named
 * after the input file, or lists the output folder. Tests share no state beyond the
 * TemporaryFolder rule.
 */
package telravex.tools;

import static org.junit.Assert.assertEquals;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import solmetra.melmetra.Person;
import solmetra.types.CPatient;
import valroro.service.DcmImage;

/**
 * The viewer's -dcmreader tool (DcmReader.main): one text file of patient and image fields for
 * each DICOM image or DICOMDIR of a folder.
 */
public class DcmReaderTest {

	/**
	 * Each test gets a fresh root, so the infos folder never holds files from an earlier test; the
	 * folder listings in the skip and CT tests count on that.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesPatientAndImageFieldsOfEachImage() throws Exception {
		File src = tmp.newFolder("images");
		// Only named, never created here, so main has to create the folder before it can write
		// scan.txt into it.
		File infos = new File(tmp.getRoot(), "infos");
		// Image type 3 reappears as IMAGE_TYPE=3 below; the writer is told format png, yet the
		// expected line reads IMAGE_FORMAT=dcm.
		saveImage(new File(src, "scan.dcm"), 3, "Anna", "Virtanen", "P123");

		// The -dcmreader flag comes first, then the source folder, then the output folder; the
		// other tests leave the flag out and pass just the two paths.
		DcmReader.main(new String[] { "-dcmreader", src.getPath(), infos.getPath() });

		// PATIENT_ID and IMAGE_SUBTYPE are expected as 0 although saveImage sets neither, and one
		// blank line separates the two sections.
		assertEquals(Arrays.asList("[PATIENT]", "PATIENT_ID=0", "FIRST_NAME=Anna", "FAMILYNAME=Virtanen", "EXTERNAL_ID=P123", "",
				"[IMAGE]", "DATE=20240115", "IMAGE_TYPE=3", "IMAGE_SUBTYPE=0", "IMAGE_FORMAT=dcm"),
				Files.readAllLines(new File(infos, "scan.txt").toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void namesThePatientOfADicomdirOrMultiplePatients() throws Exception {
		File one = tmp.newFolder("one");
		File two = tmp.newFolder("two");
		File infos = new File(tmp.getRoot(), "infos");
		// The first DICOMDIR repeats one name, while the second lists two different names.
		writeDicomdir(new File(one, "DICOMDIR"), "Virtanen^Anna", "Virtanen^Anna");
		writeDicomdir(new File(two, "DICOMDIR"), "Virtanen^Anna", "Korhonen^Pekka");

		// A single DICOMDIR file is also accepted as the source, and its text file is named
		// DICOMDIR.txt inside the given output folder.
		DcmReader.main(new String[] { new File(one, "DICOMDIR").getPath(), new File(infos, "one").getPath() });
		DcmReader.main(new String[] { new File(two, "DICOMDIR").getPath(), new File(infos, "two").getPath() });

		String first = new String(Files.readAllBytes(new File(infos, "one/DICOMDIR.txt").toPath()), StandardCharsets.UTF_8);
		// Checked with contains and \n, so the file must use line feeds, and the caret-separated
		// PN value must be split into the first and family name.
		assertTrue(first, first.contains("FIRST_NAME=Anna\nFAMILYNAME=Virtanen\n"));
		// A DICOMDIR is reported with IMAGE_TYPE 7.
		assertTrue(first, first.contains("IMAGE_TYPE=7\n"));
		String second = new String(Files.readAllBytes(new File(infos, "two/DICOMDIR.txt").toPath()), StandardCharsets.UTF_8);
		// Two different patient names collapse into the person Multiple Patients.
		assertTrue(second, second.contains("FIRST_NAME=Multiple\nFAMILYNAME=Patients\n"));
	}

	@Test
	public void skipsImagesThatAlreadyHaveAnInfoFile() throws Exception {
		File src = tmp.newFolder("images");
		File infos = new File(tmp.getRoot(), "infos");
		saveImage(new File(src, "done.dcm"), 1, "Anna", "Virtanen", "P123");
		// An info file beside the image is enough to skip it, even an empty one.
		Files.write(new File(src, "done.txt").toPath(), new byte[0]);
		saveImage(new File(src, "new.dcm"), 1, "Anna", "Virtanen", "P123");

		DcmReader.main(new String[] { src.getPath(), infos.getPath() });

		// Only new.txt appears in the output folder; the done.txt in the source folder is not
		// copied over.
		assertEquals(Arrays.asList("new.txt"), Arrays.asList(infos.list()));
	}

	@Test
	public void describesOnlyTheFirstSliceOfAnotherVendorsCtSeries() throws Exception {
		File src = tmp.newFolder("ct");
		File infos = new File(tmp.getRoot(), "infos");
		// Two slices of one series, yet only CT_001 gets a text file.
		writeCtSlice(new File(src, "CT_001.dcm"));
		writeCtSlice(new File(src, "CT_002.dcm"));

		DcmReader.main(new String[] { src.getPath(), infos.getPath() });

		assertEquals(Arrays.asList("CT_001.txt"), Arrays.asList(infos.list()));
		// IMAGE_TYPE 5 with subtype 2 and an IMAGE_IS_SINGLEFRAME=1 line, which the image of the
		// first test does not get.
		assertEquals(Arrays.asList("[PATIENT]", "PATIENT_ID=0", "FIRST_NAME=Anna", "FAMILYNAME=Virtanen", "EXTERNAL_ID=CT-7", "",
				"[IMAGE]", "DATE=20230607", "IMAGE_TYPE=5", "IMAGE_SUBTYPE=2", "IMAGE_FORMAT=dcm", "IMAGE_IS_SINGLEFRAME=1"),
				Files.readAllLines(new File(infos, "CT_001.txt").toPath(), StandardCharsets.UTF_8));
	}

	/** A CT slice as other CT systems write it, with the common rescale intercept of -1024. */
	private static void writeCtSlice(File file) throws Exception {
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, "UI", SOPClass.CTImageStorage);
		// The suffix is the file name's length, 10 for both CT_001.dcm and CT_002.dcm, so both
		// slices carry the instance UID 1.2.3.4.10.
		put(list, TagFromName.SOPInstanceUID, "UI", "1.2.3.4." + file.getName().length());
		put(list, TagFromName.Modality, "CS", "CT");
		put(list, TagFromName.PatientName, "PN", "Virtanen^Anna");
		put(list, TagFromName.PatientID, "LO", "CT-7");
		put(list, TagFromName.StudyDate, "DA", "20230607");
		put(list, TagFromName.RescaleIntercept, "DS", "-1024");
		put(list, TagFromName.RescaleSlope, "DS", "1");
		put(list, TagFromName.PhotometricInterpretation, "CS", "MONOCHROME2");
		for (AttributeTag tag : new AttributeTag[] { TagFromName.Rows, TagFromName.Columns, TagFromName.BitsAllocated,
				TagFromName.SamplesPerPixel }) {
			NumericAttribute a = new NumericAttribute(tag, "US");
			// Rows and Columns get 2, BitsAllocated 16 and SamplesPerPixel 1: a 2 x 2 image at 2
			// bytes a pixel, which is why the pixel data below is 8 bytes.
			a.addValue(tag.equals(TagFromName.BitsAllocated) ? 16 : tag.equals(TagFromName.SamplesPerPixel) ? 1 : 2);
			list.put(a);
		}
		OtherByteAttribute pixels = new OtherByteAttribute(TagFromName.PixelData);
		pixels.setValues(new byte[8]);
		list.put(pixels);
		try (OutputStream out = new FileOutputStream(file)) {
			list.write(out, TransferSyntax.ExplicitVRLittleEndian, true, true);
		}
	}

	/**
	 * Writes a 3 x 2 grey bitmap with the given patient names through the program's writer, with
	 * every other argument passed as a constant.
	 */
	private static void saveImage(File file, int type, String firstName, String lastName, String externalId) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(type);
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
	}

	/** A DICOMDIR with one PATIENT record (followed by a STUDY record) per name. */
	private static void writeDicomdir(File file, String... patientNames) throws Exception {
		// All records go into one sequence in the order added, so two names give PATIENT, STUDY,
		// PATIENT, STUDY.
		SequenceAttribute records = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
		for (String name : patientNames) {
			AttributeList patient = new AttributeList();
			put(patient, TagFromName.DirectoryRecordType, "CS", "PATIENT");
			put(patient, TagFromName.PatientName, "PN", name);
			// The ID is the name's length: a 13-character name gives ID-13 and a 14-character one
			// ID-14, so a repeated name repeats its ID as well.
			put(patient, TagFromName.PatientID, "LO", "ID-" + name.length());
			records.addItem(patient);
			AttributeList study = new AttributeList();
			put(study, TagFromName.DirectoryRecordType, "CS", "STUDY");
			put(study, TagFromName.StudyDate, "DA", "20240115");
			records.addItem(study);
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
}
