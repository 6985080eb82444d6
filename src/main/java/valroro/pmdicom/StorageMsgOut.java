/*
 * Builds the DICOM data set of an image for export and sending (patient, study, series,
 * equipment, general image and acquisition modules and the private blocks; the caller adds the
 * pixels), chooses its SOP class and gives each image and slice a stable SOP instance UID: the
 * image's stored UID (attribute 3, created on first use) or, for a slice, one derived from it.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.NumericAttribute;
import com.lansazo.dicom.OtherByteAttribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SpecificCharacterSet;
import com.lansazo.dicom.StringAttribute;
import com.lansazo.dicom.TagFromName;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import ralradex.tools.RxLogWriter;

import valroro.tools.DicomTools;
import valroro.types.DcmConstants;
import valroro.types.PhantomType;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ToothMask;
import sellemex.melmetra.ImageInfo;

import solmetra.melmetra.Person;
import solmetra.types.CPatient;

public class StorageMsgOut {

	/** Character set of the text values written; PN values are encoded with it as well. */
	static final String CHARACTER_SET = "ISO_IR 100";
	static final SpecificCharacterSet SCS = new SpecificCharacterSet(new String[] { CHARACTER_SET });

	/** Tags the toolkit's TagFromName does not name. */
	static final AttributeTag ImageType = new AttributeTag(0x0008, 0x0008);
	static final AttributeTag SeriesDate = new AttributeTag(0x0008, 0x0021);
	static final AttributeTag SeriesTime = new AttributeTag(0x0008, 0x0031);
	static final AttributeTag ConversionType = new AttributeTag(0x0008, 0x0064);
	public static final AttributeTag FrameOfReferenceUID = new AttributeTag(0x0020, 0x0052);
	static final AttributeTag PositionReferenceIndicator = new AttributeTag(0x0020, 0x1040);

	/** Name and id written in place of the patient's when anonymizing. */
	static final String ANONYMOUS_NAME = "ANONYMOUS";

	private StorageMsgOut() {
	}

	/**
	 * The DICOM person name of a person: last^first^middle^title^suffix, trailing empty
	 * components left out.
	 */
	public static String getPersonNameString(Person person) {
		String[] parts = { person.getLastName(), person.getFirstName(), person.getSecondName(), person.getTitle(),
				person.getNameSuffix() };
		StringBuilder sb = new StringBuilder();
		int last = -1;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && !parts[i].trim().isEmpty())
				last = i;
		}
		for (int i = 0; i <= last; i++) {
			if (i > 0)
				sb.append('^');
			if (parts[i] != null)
				sb.append(parts[i].trim().replace('^', ' ').replace('\\', ' '));
		}
		return sb.toString();
	}

	/** A new UID in the 2.25 (UUID) arc. */
	public static String createUID() {
		return uidFromUUID(UUID.randomUUID());
	}

	/** A UID that is always the same for the same text. */
	public static String derivedUID(String text) {
		return uidFromUUID(UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String uidFromUUID(UUID u) {
		ByteBuffer b = ByteBuffer.allocate(16);
		b.putLong(u.getMostSignificantBits());
		b.putLong(u.getLeastSignificantBits());
		return "2.25." + new BigInteger(1, b.array()).toString();
	}

	/**
	 * Chooses the SOP class of an image and puts it into list when list is not null.
	 *
	 * @param numFrames        number of slices a volume is written as (one file per slice), 0 for
	 *                         a volume written as one multi-frame object, -1 for a 2D image
	 * @param forcedSOPClasses SOP classes an AE demands, indexed by image type; may be null
	 */
	public static String setSopClassUID(CImage cimage, int numFrames, String[] forcedSOPClasses, AttributeList list) {
		int type = cimage.getImageType();
		String uid = forced(forcedSOPClasses, type);
		if (uid == null) {
			if (type == 5 && numFrames > 0)
				uid = SOPClass.CTImageStorage;
			else if (type == 5 && numFrames == 0)
				uid = SOPClass.EnhancedCTImageStorage;
			else
				uid = DicomTools.getImageSOPClass(cimage);
		}
		if (list != null)
			putString(list, TagFromName.SOPClassUID, "UI", uid);
		return uid;
	}

	/**
	 * The SOP instance UID of an image or one of its slices, also put into list when list is not
	 * null. The image's own UID is created and stored with the image on first use, so later calls
	 * give the same UIDs.
	 *
	 * @param frame slice number from 1, or 0 or less for the image (or volume) as a whole
	 */
	public static String setSopInstanceUID(CImage cimage, int frame, AttributeList list) {
		String base = cimage.getStringAttrib(3);
		if (base == null || base.trim().isEmpty()) {
			base = createUID();
			cimage.replaceAttribute(3, base);
		}
		String uid = base.trim();
		if (frame > 0) {
			uid = uid + "." + frame;
			if (uid.length() > 64)
				uid = derivedUID(base + "." + frame);
		}
		if (list != null)
			putString(list, TagFromName.SOPInstanceUID, "UI", uid);
		return uid;
	}

	/** The modality an AE demands for the image type, or the one of the image. */
	static String getModality(CImage cimage, String[] forcedModalities) {
		String m = forced(forcedModalities, cimage.getImageType());
		if (m == null)
			m = cimage.getStringAttrib(6);
		if (m == null || m.isEmpty())
			m = DicomTools.getImageModalityByType(cimage.getImageType());
		if (m == null || m.isEmpty() || m.length() > 16)
			m = "OT";
		return m;
	}

	private static String forced(String[] values, int type) {
		if (values == null || type < 0 || type >= values.length)
			return null;
		String v = values[type];
		return v != null && !v.trim().isEmpty() ? v.trim() : null;
	}

	/**
	 * The data set of an image without its pixel data: patient, study, series, equipment and
	 * general image modules, acquisition parameters and the private blocks.
	 *
	 * @param aeTitle          the sending application entity, written as station name when the
	 *                         image has none
	 * @param anonymize        replace the patient's identity (name, ids, birth date) and leave out
	 *                         physicians, institution and the private blocks
	 * @param anonymizeNameOnly only replace the patient's name (also without anonymize), which then
	 *                          stays out of the private image info block too
	 * @param frame            slice number from 1, or 0 or less for the whole image
	 * @param instanceNumber   Instance Number to write
	 */
	public static AttributeList createAttributeList(String aeTitle, CPatient patient, CImage cimage, CStudy cstudy,
			boolean anonymize, boolean anonymizeNameOnly, String[] forcedModalities, int frame, int instanceNumber) {
		AttributeList list = new AttributeList();
		ImageInfo ii = cimage.getImageInfo();
		boolean fullAnonymize = anonymize && !anonymizeNameOnly;
		boolean hideName = anonymize || anonymizeNameOnly;
		putString(list, TagFromName.SpecificCharacterSet, "CS", CHARACTER_SET);

		// Patient
		Person person = patient != null ? patient.getPerson() : new Person();
		String patientId = patient != null ? patient.getExternalID() : "";
		if (patientId.isEmpty() && patient != null)
			patientId = Integer.toString(patient.getPersonID());
		if (fullAnonymize)
			patientId = "ANON" + derivedUID("patient." + patientId).substring(5, 17);
		putPersonName(list, TagFromName.PatientName, hideName ? ANONYMOUS_NAME : getPersonNameString(person));
		putString(list, TagFromName.PatientID, "LO", cut(patientId, 64));
		putString(list, TagFromName.PatientBirthDate, "DA",
				!fullAnonymize && person.getDateOfBirth() > 0 ? Integer.toString(person.getDateOfBirth()) : null);
		String sex = person.getGender();
		putString(list, TagFromName.PatientSex, "CS", "M".equals(sex) || "F".equals(sex) || "O".equals(sex) ? sex : null);
		if (!fullAnonymize) {
			if (person.getOtherID() != null && !person.getOtherID().isEmpty())
				putString(list, TagFromName.OtherPatientIDs, "LO", cut(person.getOtherID(), 64));
			Attribute age = DicomAttributeConstructUtil.createPatientAge(patient, false, false);
			if (age != null)
				list.put(age);
		}

		// Study
		String studyUID = cimage.getStringAttrib(4);
		int studyDate = 0;
		int studyTime = 0;
		if (cstudy != null && cstudy.getStudy() != null) {
			if (cstudy.getStudy().getStudyInstanceUID() != null && !cstudy.getStudy().getStudyInstanceUID().isEmpty())
				studyUID = cstudy.getStudy().getStudyInstanceUID();
			studyDate = cstudy.getStudy().getStudyDate();
			studyTime = cstudy.getStudy().getStudyTime();
		}
		if (studyDate <= 0) {
			studyDate = ii.getImageDate();
			studyTime = ii.getImageTime();
		}
		if (studyUID == null || studyUID.isEmpty())
			studyUID = derivedUID("study." + patientId + "." + studyDate);
		putString(list, TagFromName.StudyInstanceUID, "UI", studyUID);
		putString(list, TagFromName.StudyDate, "DA", date(studyDate));
		putString(list, TagFromName.StudyTime, "TM", time(studyTime));
		putString(list, TagFromName.StudyID, "SH", cut(cimage.getStringAttrib(18), 16));
		putString(list, TagFromName.AccessionNumber, "SH", cut(cimage.getStringAttrib(5), 16));
		putPersonName(list, TagFromName.ReferringPhysicianName, fullAnonymize ? null : cimage.getStringAttrib(182));
		putOptional(list, TagFromName.StudyDescription, "LO", cut(cimage.getStringAttrib(154), 64));

		// Series
		String modality = getModality(cimage, forcedModalities);
		String seriesUID = cimage.getStringAttrib(16);
		if (seriesUID == null || seriesUID.isEmpty())
			seriesUID = derivedUID("series." + setSopInstanceUID(cimage, 0, null));
		putString(list, TagFromName.Modality, "CS", modality);
		putString(list, TagFromName.SeriesInstanceUID, "UI", seriesUID);
		String seriesNumber = cimage.getStringAttrib(17);
		putString(list, TagFromName.SeriesNumber, "IS", seriesNumber != null && seriesNumber.matches("-?\\d{1,12}") ? seriesNumber : "1");
		putString(list, SeriesDate, "DA", date(ii.getImageDate()));
		putString(list, SeriesTime, "TM", time(ii.getImageTime()));
		if (!fullAnonymize)
			putPersonName(list, TagFromName.PerformingPhysicianName, cimage.getStringAttrib(183));
		putOptional(list, TagFromName.BodyPartExamined, "CS", cut(cimage.getStringAttrib(2009), 16));
		putOptional(list, TagFromName.PatientPosition, "CS", cimage.getStringAttrib(2025));
		putOptional(list, TagFromName.ViewPosition, "CS", cut(cimage.getStringAttrib(2011), 16));

		// Equipment
		putString(list, TagFromName.Manufacturer, "LO", cut(cimage.getStringAttrib(160), 64));
		putString(list, TagFromName.ManufacturerModelName, "LO", DicomTools.getManufacturerModelName(cimage));
		String station = cimage.getStringAttrib(162);
		putOptional(list, TagFromName.StationName, "SH", cut(station != null ? station : aeTitle, 16));
		putOptional(list, TagFromName.DeviceSerialNumber, "LO", cut(cimage.getStringAttrib(2026), 64));
		putOptional(list, TagFromName.PlateID, "LO", cut(cimage.getStringAttrib(2027), 64));
		if (!fullAnonymize) {
			putOptional(list, TagFromName.InstitutionName, "LO", cut(cimage.getStringAttrib(163), 64));
			putOptional(list, TagFromName.InstitutionalDepartmentName, "LO", cut(cimage.getStringAttrib(164), 64));
		}

		// General image
		setSopInstanceUID(cimage, frame, list);
		putString(list, TagFromName.InstanceNumber, "IS", Integer.toString(Math.max(1, instanceNumber)));
		putString(list, TagFromName.ContentDate, "DA", date(ii.getImageDate()));
		putString(list, TagFromName.ContentTime, "TM", time(ii.getImageTime()));
		putString(list, TagFromName.AcquisitionDate, "DA", date(ii.getImageDate()));
		putString(list, TagFromName.AcquisitionTime, "TM", time(ii.getImageTime()));
		StringAttribute imageType = new StringAttribute(ImageType, "CS");
		imageType.addValue("ORIGINAL");
		imageType.addValue("PRIMARY");
		list.put(imageType);
		putString(list, TagFromName.PresentationIntentType, "CS",
				cimage.getStringAttrib(2007) != null ? cut(cimage.getStringAttrib(2007), 16) : "FOR PRESENTATION");
		putString(list, ConversionType, "CS", "WSD");
		String comments = cimage.getStringAttrib(2);
		putOptional(list, TagFromName.ImageComments, "LT", fullAnonymize ? null : comments);

		addAcquisitionParameters(list, cimage);
		if ("IO".equals(modality))
			addTeeth(list, ii.getToothMask());
		if (!fullAnonymize)
			addPrivateBlocks(list, cimage, hideName ? null : person);
		return list;
	}

	/** Exposure and dose values kept as image attributes. */
	private static void addAcquisitionParameters(AttributeList list, CImage cimage) {
		putOptional(list, TagFromName.KVP, "DS", number(cimage.getStringAttrib(11)));
		String ctdi = number(cimage.getStringAttrib(2010));
		if (ctdi != null) {
			NumericAttribute a = new NumericAttribute(TagFromName.CTDIvol, "FD");
			a.addValue(Double.parseDouble(ctdi));
			list.put(a);
		}
		String phantom = cimage.getStringAttrib(2028);
		if (phantom != null) {
			PhantomType pt = new PhantomType(phantom);
			if (pt.isValid()) {
				AttributeList item = new AttributeList();
				putString(item, TagFromName.CodeValue, "SH", pt.getValue());
				putString(item, TagFromName.CodingSchemeDesignator, "SH", "DCM");
				putString(item, TagFromName.CodeMeaning, "LO", pt.getMeaning());
				SequenceAttribute seq = new SequenceAttribute(TagFromName.CTDIPhantomTypeCodeSequence);
				seq.addItem(item);
				list.put(seq);
			}
		}
	}

	/** Primary Anatomic Structure Sequence with one ISO 3950 code per selected tooth. */
	private static void addTeeth(AttributeList list, int toothMask) {
		if (toothMask == 0)
			return;
		boolean[] selection = ToothMask.selectionFromToothMask(toothMask);
		SequenceAttribute seq = new SequenceAttribute(TagFromName.PrimaryAnatomicStructureSequence);
		for (int i = 0; i < selection.length && i < 32; i++) {
			if (!selection[i])
				continue;
			String code = ToothMask.toothLabelFDI(i, false);
			AttributeList item = new AttributeList();
			putString(item, TagFromName.CodeValue, "SH", code);
			putString(item, TagFromName.CodingSchemeDesignator, "SH", DcmConstants.TOOTH_CODING_SCHEME);
			putString(item, TagFromName.CodeMeaning, "LO", "Tooth " + code);
			seq.addItem(item);
		}
		if (seq.getNumberOfItems() > 0)
			list.put(seq);
	}

	/** The private image info and image content blocks, and the smart panorama and reslicer links. */
	private static void addPrivateBlocks(AttributeList list, CImage cimage, Person person) {
		int g = DcmConstants.RX_PRIVATE_IMAGE_GROUP;
		try {
			putString(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_CREATOR_ELEMENT), "LO", DcmConstants.RX_PRIVATE_CREATOR);
			putBytes(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_IMAGE_INFO),
					DicomAttributeConstructUtil.createImageInfoData(cimage, person));
			putBytes(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_IMAGE_XML_DATA),
					DicomAttributeConstructUtil.createXMLData(cimage));
		} catch (Exception e) {
			RxLogWriter.LOG.error("StorageMsgOut: private image data not written", e);
		}
		putOptional(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION), "LO",
				cut(cimage.getStringAttrib(155), 64));
		int order = cimage.getIntAttrib(153);
		if (order > 0)
			putString(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER), "IS", Integer.toString(order));
		putOptional(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_SMARTPAN_INSTANCE_UID), "UI", cimage.getStringAttrib(171));
		if (cimage.getAttrib(170) != null)
			putString(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_SMARTPAN_LAYER), "IS", Integer.toString(cimage.getIntAttrib(170)));
		if (cimage.getAttrib(174) != null)
			putString(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_SMARTPAN_SLICE), "IS", Integer.toString(cimage.getIntAttrib(174)));
		putOptional(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_RESLICER_INSTANCE_UID), "UI", cimage.getStringAttrib(194));
		if (cimage.getAttrib(193) != null)
			putString(list, new AttributeTag(g, DcmConstants.RX_PRIVATE_RESLICER_SLICE), "IS", Integer.toString(cimage.getIntAttrib(193)));
	}

	/** Puts a text attribute; a null value gives an empty (type 2) attribute. */
	static void putString(AttributeList list, AttributeTag tag, String vr, String value) {
		StringAttribute a = new StringAttribute(tag, vr);
		if (value != null && !value.isEmpty())
			a.addValue(value);
		list.put(a);
	}

	/** Puts a text attribute only when there is a value. */
	static void putOptional(AttributeList list, AttributeTag tag, String vr, String value) {
		if (value != null && !value.trim().isEmpty())
			putString(list, tag, vr, value.trim());
	}

	static void putPersonName(AttributeList list, AttributeTag tag, String value) {
		PersonNameAttribute a = new PersonNameAttribute(tag, SCS);
		if (value != null && !value.isEmpty())
			a.addValue(cut(value, 64));
		list.put(a);
	}

	static void putBytes(AttributeList list, AttributeTag tag, byte[] value) {
		OtherByteAttribute a = new OtherByteAttribute(tag);
		a.setValues(value);
		list.put(a);
	}

	/** A yyyymmdd date, or null when there is none. */
	static String date(int yyyymmdd) {
		return yyyymmdd > 10000101 ? Integer.toString(yyyymmdd) : null;
	}

	/** A DICOM time from the program's hhmmss * 1000 value, or null when it is not valid. */
	static String time(int hhmmssmmm) {
		int t = hhmmssmmm / 1000;
		if (hhmmssmmm < 0 || t > 235959)
			return null;
		return String.format("%06d", t);
	}

	static String cut(String s, int max) {
		if (s == null)
			return null;
		s = s.replace('\\', ' ');
		return s.length() > max ? s.substring(0, max) : s;
	}

	/** The text when it is a decimal number of at most 16 characters (DS), otherwise null. */
	private static String number(String s) {
		if (s == null)
			return null;
		s = s.trim();
		return s.length() <= 16 && s.matches("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?") ? s : null;
	}
}
