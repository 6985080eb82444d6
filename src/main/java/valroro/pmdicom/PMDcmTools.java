/*
 * DICOM helpers around images: stamps images with the workstation and the worklist entry they were
 * taken for, marks images for automatic storage, reads the SOP classes and modalities an AE demands,
 * converts captured images to DICOM and encodes the command sets of N-CREATE and N-SET requests.
 * Command sets are always encoded in implicit VR little endian, with the command group length
 * first (PS3.7, 6.3.1).
 */
package valroro.pmdicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;

import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;

import solmetra.types.CPatient;

public class PMDcmTools {

	/** AE string attributes listing the SOP classes and modalities the AE demands per image type. */
	public static final int AE_ATTRIB_FORCED_SOP_CLASSES = 11;
	public static final int AE_ATTRIB_FORCED_MODALITIES = 12;

	/** Image attribute that queues an image for automatic storage. */
	public static final int ATTRIB_AUTOSTORAGE = 101;

	/** Image attributes filled from a worklist entry, copied between images of the same order. */
	private static final int[] WORKLIST_ATTRIBS = { 4, 5, 150, 151, 152, 154, 182, 183, 184, 2017 };

	private static final AtomicInteger m_MessageID = new AtomicInteger(1);

	private PMDcmTools() {
	}

	/** Sets the station name and department of this workstation unless the image has them. */
	public static void addWorkstationInfo(CImage cimage) {
		setIfMissing(cimage, 162, CLocalSettings.getDefaultStationName());
		setIfMissing(cimage, 164, CLocalSettings.getDefaultDepartmentName());
	}

	/**
	 * Stamps the image with the worklist entry it was taken for: study instance UID, accession
	 * number, physicians, procedure and the provider, scanner and clinic ids; then the workstation.
	 */
	public static void addWorklistInfo(CImage cimage, CWorklistEntry entry) {
		if (entry != null) {
			set(cimage, 4, entry.getStudyInstanceUID());
			set(cimage, 5, entry.getAccessionNumber());
			set(cimage, 182, entry.getReferringPhysiciansName());
			set(cimage, 183, entry.getPerformingPhysiciansName());
			set(cimage, 184, entry.getRequestingPhysiciansName());
			String description = entry.getRequestedProcedureDescription();
			set(cimage, 154, description != null ? description : entry.getScheduledProcedureStepDescription());
			set(cimage, 150, entry.getProviderID());
			set(cimage, 151, entry.getScannerID());
			set(cimage, 152, entry.getClinicID());
		}
		addWorkstationInfo(cimage);
	}

	/** Copies the worklist values of one image to another image of the same order. */
	public static void copyWorklistInfo(CImage from, CImage to) {
		for (int type : WORKLIST_ATTRIBS)
			set(to, type, from.getStringAttrib(type));
	}

	/**
	 * Queues an image for automatic storage: attribute 101 with value 1, marked as changed by the
	 * given user now.
	 */
	public static void addAutostorageAttrib(CImage cimage, int userPersonID) {
		cimage.replaceAttribute(ATTRIB_AUTOSTORAGE, 1);
		ImageAttrib attrib = cimage.getAttrib(ATTRIB_AUTOSTORAGE);
		LocalDateTime now = LocalDateTime.now();
		attrib.setUpdatedBy(userPersonID);
		attrib.setUpdatedDate(now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth());
		attrib.setUpdatedTime((now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond()) * 1000);
	}

	/** The SOP classes the AE demands, indexed by image type; null when it demands none. */
	public static String[] getForcedSOPClassesForAE(CDicomAe cae) {
		return parseByImageType(cae.getStringAttrib(AE_ATTRIB_FORCED_SOP_CLASSES));
	}

	/** The modalities the AE demands, indexed by image type; null when it demands none. */
	public static String[] getForcedModalitiesForAE(CDicomAe cae) {
		return parseByImageType(cae.getStringAttrib(AE_ATTRIB_FORCED_MODALITIES));
	}

	/** Parses "type=value" pairs separated by ';' into an array indexed by image type. */
	private static String[] parseByImageType(String setting) {
		if (setting == null || setting.trim().isEmpty())
			return null;
		String[] result = new String[16];
		boolean any = false;
		for (String pair : setting.split(";")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			try {
				int type = Integer.parseInt(pair.substring(0, eq).trim());
				if (type >= 0 && type < result.length && !pair.substring(eq + 1).trim().isEmpty()) {
					result[type] = pair.substring(eq + 1).trim();
					any = true;
				}
			} catch (NumberFormatException e) {
				// not a type number, the pair is ignored
			}
		}
		return any ? result : null;
	}

	/**
	 * Converts a captured image (decoded from its current data, e.g. TIFF) to a DICOM file and
	 * gives that file's bytes; the image's data is not changed.
	 */
	public static byte[] convertFromTiffToDicom(IImagingProxy imagingProxy, CImage cimage, CStudy cstudy, CPatient cpatient,
			int deviceID) throws Exception {
		CDecodedImage cdimage = new CDecodedImage(cimage);
		if (!cdimage.decode(false))
			throw new Exception("Image " + cimage.getImageID() + " could not be decoded");
		File tmp = File.createTempFile("PMDCM_", ".dcm", new File(FileTools.getTempDir()));
		try {
			DcmImage.saveImage(CLocalSettings.getDefaultClientAeTitle(deviceID), cpatient, cdimage, false, false, cstudy, tmp.getPath(),
					null, false, false, null, null, 0);
			return Files.readAllBytes(tmp.toPath());
		} finally {
			tmp.delete();
		}
	}

	/** Command set of an N-CREATE request (PS3.7, 10.3.5). */
	public static byte[] getNCreateRqCommandMessageBytes(String affectedSOPClassUID, String affectedSOPInstanceUID, int dataSetType) {
		CommandWriter w = new CommandWriter();
		w.ui(0x0002, affectedSOPClassUID);
		w.us(0x0100, 0x0140);
		w.us(0x0110, nextMessageID());
		w.us(0x0800, dataSetType);
		if (affectedSOPInstanceUID != null)
			w.ui(0x1000, affectedSOPInstanceUID);
		return w.toBytes();
	}

	/** Command set of an N-SET request (PS3.7, 10.3.3). */
	public static byte[] getNSetRqCommandMessageBytes(String requestedSOPClassUID, String requestedSOPInstanceUID, int dataSetType) {
		CommandWriter w = new CommandWriter();
		w.ui(0x0003, requestedSOPClassUID);
		w.us(0x0100, 0x0120);
		w.us(0x0110, nextMessageID());
		w.us(0x0800, dataSetType);
		w.ui(0x1001, requestedSOPInstanceUID);
		return w.toBytes();
	}

	/** A new message ID, counting up from 1 and wrapping within 16 bits. */
	static int nextMessageID() {
		return m_MessageID.getAndUpdate(i -> i >= 0xffff ? 1 : i + 1);
	}

	private static void set(CImage cimage, int type, String value) {
		if (value != null && !value.isEmpty())
			cimage.replaceAttribute(type, value);
	}

	private static void setIfMissing(CImage cimage, int type, String value) {
		String current = cimage.getStringAttrib(type);
		if (current == null || current.isEmpty())
			set(cimage, type, value);
	}

	/** Writes group 0000 elements in implicit VR little endian, in ascending element order. */
	static class CommandWriter {
		private final LinkedList<byte[]> m_Elements = new LinkedList<>();

		/** A UID value, padded with a zero byte to even length. */
		void ui(int element, String uid) {
			byte[] v = uid.getBytes(StandardCharsets.US_ASCII);
			byte[] padded = new byte[v.length + (v.length % 2)];
			System.arraycopy(v, 0, padded, 0, v.length);
			add(element, padded);
		}

		void us(int element, int value) {
			add(element, new byte[] { (byte) value, (byte) (value >> 8) });
		}

		private void add(int element, byte[] value) {
			byte[] e = new byte[8 + value.length];
			le16(e, 0, 0x0000);
			le16(e, 2, element);
			le32(e, 4, value.length);
			System.arraycopy(value, 0, e, 8, value.length);
			m_Elements.add(e);
		}

		byte[] toBytes() {
			int length = 0;
			for (byte[] e : m_Elements)
				length += e.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream(12 + length);
			byte[] groupLength = new byte[12];
			le32(groupLength, 4, 4);
			le32(groupLength, 8, length);
			out.write(groupLength, 0, 12);
			for (byte[] e : m_Elements)
				out.write(e, 0, e.length);
			return out.toByteArray();
		}

		private static void le16(byte[] b, int o, int v) {
			b[o] = (byte) v;
			b[o + 1] = (byte) (v >> 8);
		}

		private static void le32(byte[] b, int o, int v) {
			le16(b, o, v);
			le16(b, o + 2, v >> 16);
		}
	}
}
