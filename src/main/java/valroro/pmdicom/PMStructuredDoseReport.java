/*
 * Creates an X-Ray Radiation Dose Structured Report (RDSR, TID 10001 for projection images and
 * TID 10011 for CT) for images of one study and sends it to an AE with C-STORE. Each image
 * becomes one irradiation event holding the dose values kept with the image: dose area product
 * (attribute 14, dGy*cm2 times 100), kVp (11), CTDIvol (2010) and DLP (2002).
 */
package valroro.pmdicom;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.utils.RxDBLogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Locale;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.service.DcmStorageScu;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

/**
 * Static helpers only: createRDSR_Message runs createReport, writes the result to a temporary file
 * and sends it, while item, numeric and code build the nested SR content items that createReport
 * and event assemble.
 */
public class PMStructuredDoseReport {

	/**
	 * SR content and template tags, given by group and element and used as keys in the report's
	 * nested item lists.
	 */
	static final AttributeTag RelationshipType = new AttributeTag(0x0040, 0xa010);
	static final AttributeTag ValueType = new AttributeTag(0x0040, 0xa040);
	static final AttributeTag ConceptNameCodeSequence = new AttributeTag(0x0040, 0xa043);
	static final AttributeTag ContinuityOfContent = new AttributeTag(0x0040, 0xa050);
	static final AttributeTag DateTime = new AttributeTag(0x0040, 0xa120);
	static final AttributeTag UID = new AttributeTag(0x0040, 0xa124);
	static final AttributeTag ConceptCodeSequence = new AttributeTag(0x0040, 0xa168);
	static final AttributeTag MeasuredValueSequence = new AttributeTag(0x0040, 0xa300);
	static final AttributeTag NumericValue = new AttributeTag(0x0040, 0xa30a);
	static final AttributeTag MeasurementUnitsCodeSequence = new AttributeTag(0x0040, 0x08ea);
	static final AttributeTag CompletionFlag = new AttributeTag(0x0040, 0xa491);
	static final AttributeTag VerificationFlag = new AttributeTag(0x0040, 0xa493);
	static final AttributeTag ContentTemplateSequence = new AttributeTag(0x0040, 0xa504);
	static final AttributeTag MappingResource = new AttributeTag(0x0008, 0x0105);
	static final AttributeTag TemplateIdentifier = new AttributeTag(0x0040, 0xdb00);
	static final AttributeTag ContentSequence = new AttributeTag(0x0040, 0xa730);

	private PMStructuredDoseReport() {
	}

	/**
	 * Creates the dose report of the images and sends it to the AE.
	 *
	 * @param debugLevel above 0 the report's data set is written to the debug log
	 * @return true when the AE stored the report
	 */
	public static boolean createRDSR_Message(CDicomAe cae, String callingAeTitle, CStudy cstudy, LinkedList<CImage> cimages,
			CPatient cpatient, int debugLevel, IImagingProxy imagingProxy) {
		// createReport reads cimages.getFirst(), which would throw on an empty list, so an empty
		// or null list returns false before any file is made.
		if (cimages == null || cimages.isEmpty())
			return false;
		File file = null;
		try {
			AttributeList list = createReport(callingAeTitle, cstudy, cimages, cpatient);
			if (debugLevel > 0)
				RxLogWriter.LOG.debug("PMStructuredDoseReport:\n" + list);
			// The report goes to the store call as a file path, so it is written out first and the
			// file is removed in the finally block.
			file = File.createTempFile("PMRDSR_", ".dcm", new File(FileTools.getTempDir()));
			try (OutputStream out = new FileOutputStream(file)) {
				list.write(out, TransferSyntax.ExplicitVRLittleEndian, true, true);
			}
			// True is returned whenever storeImage returns without throwing; no status from the AE
			// is checked here.
			DcmStorageScu.storeImage(file.getPath(), cae, callingAeTitle, false, null);
			return true;
		} catch (Throwable t) {
			RxLogWriter.LOG.error("PMStructuredDoseReport: dose report not sent", t);
			if (imagingProxy != null)
				RxDBLogWriter.writeLogMsg(imagingProxy, "Sending the radiation dose report failed: " + t, 4, 0,
						cimages.getFirst().getStringAttrib(4));
			return false;
		} finally {
			// file stays null when building the report or creating the temp file failed, so there
			// is nothing to delete then.
			if (file != null)
				file.delete();
		}
	}

	private static AttributeList createReport(String aeTitle, CStudy cstudy, LinkedList<CImage> cimages, CPatient cpatient) {
		CImage first = cimages.getFirst();
		// The first image alone decides the report kind: image type 5 selects the CT template,
		// procedure code and CT Acquisition events for every image, and any other type selects the
		// projection form.
		boolean ct = first.getImageType() == 5;
		AttributeList list = StorageMsgOut.createAttributeList(aeTitle, cpatient, first, cstudy, false, false, null, -1, 1);
		// keep patient, study and equipment; the image modules do not belong to a report
		list.keySet().removeIf(t -> (t.getGroup() & 1) == 1);
		// Odd group numbers are private in DICOM, so the line above drops all private tags; this
		// loop drops named image attributes, KVP and CTDIvol among them, since those values are
		// reported per event instead.
		for (AttributeTag t : new AttributeTag[] { StorageMsgOut.ImageType, StorageMsgOut.ConversionType, TagFromName.PresentationIntentType,
				TagFromName.ImageComments, TagFromName.PrimaryAnatomicStructureSequence, TagFromName.KVP, TagFromName.CTDIvol,
				TagFromName.CTDIPhantomTypeCodeSequence, TagFromName.AcquisitionDate, TagFromName.AcquisitionTime })
			list.remove(t);
		// The report's instance and series UIDs are derived from this value of the first image
		// with different prefixes, so each gets its own seed, apart from the per-event seeds in
		// event.
		String base = StorageMsgOut.setSopInstanceUID(first, 0, null);
		StorageMsgOut.putString(list, TagFromName.SOPClassUID, "UI", SOPClass.XRayRadiationDoseSRStorage);
		StorageMsgOut.putString(list, TagFromName.SOPInstanceUID, "UI", StorageMsgOut.derivedUID("rdsr." + base));
		StorageMsgOut.putString(list, TagFromName.SeriesInstanceUID, "UI", StorageMsgOut.derivedUID("rdsr-series." + base));
		StorageMsgOut.putString(list, TagFromName.Modality, "CS", "SR");
		StorageMsgOut.putString(list, TagFromName.SeriesNumber, "IS", "999");
		StorageMsgOut.putString(list, CompletionFlag, "CS", "COMPLETE");
		StorageMsgOut.putString(list, VerificationFlag, "CS", "UNVERIFIED");

		// The data set itself is the root content item: a CONTAINER with a concept name but,
		// unlike the items made by item, no relationship type.
		StorageMsgOut.putString(list, ValueType, "CS", "CONTAINER");
		list.put(code(ConceptNameCodeSequence, "113701", "DCM", "X-Ray Radiation Dose Report"));
		StorageMsgOut.putString(list, ContinuityOfContent, "CS", "SEPARATE");
		AttributeList template = new AttributeList();
		StorageMsgOut.putString(template, MappingResource, "CS", "DCMR");
		StorageMsgOut.putString(template, TemplateIdentifier, "CS", ct ? "10011" : "10001");
		SequenceAttribute templateSeq = new SequenceAttribute(ContentTemplateSequence);
		templateSeq.addItem(template);
		list.put(templateSeq);

		SequenceAttribute content = new SequenceAttribute(ContentSequence);
		// The first child states the procedure; the events follow in the order of cimages.
		AttributeList procedure = item("HAS CONCEPT MOD", "CODE", "121058", "DCM", "Procedure reported");
		procedure.put(ct ? code(ConceptCodeSequence, "77477000", "SCT", "Computed Tomography X-Ray")
				: code(ConceptCodeSequence, "113704", "DCM", "Projection X-Ray"));
		content.addItem(procedure);
		for (CImage ci : cimages)
			content.addItem(event(ci, ct));
		list.put(content);
		return list;
	}

	/** One irradiation event with the dose values of an image. */
	private static AttributeList event(CImage ci, boolean ct) {
		AttributeList e = ct ? item("CONTAINS", "CONTAINER", "113819", "DCM", "CT Acquisition")
				: item("CONTAINS", "CONTAINER", "113706", "DCM", "Irradiation Event X-Ray Data");
		StorageMsgOut.putString(e, ContinuityOfContent, "CS", "SEPARATE");
		SequenceAttribute values = new SequenceAttribute(ContentSequence);
		AttributeList uid = item("CONTAINS", "UIDREF", "113769", "DCM", "Irradiation Event UID");
		StorageMsgOut.putString(uid, UID, "UI", StorageMsgOut.derivedUID("irradiation." + StorageMsgOut.setSopInstanceUID(ci, 0, null)));
		values.addItem(uid);
		// The start item is added only when a date is known; the time is appended when present to
		// form the DT value.
		String date = StorageMsgOut.date(ci.getImageInfo().getImageDate());
		String time = StorageMsgOut.time(ci.getImageInfo().getImageTime());
		if (date != null) {
			AttributeList started = item("CONTAINS", "DATETIME", "111526", "DCM", "DateTime Started");
			StorageMsgOut.putString(started, DateTime, "DT", date + (time != null ? time : ""));
			values.addItem(started);
		}
		// Attribute 14 holds dGy*cm2 times 100; dividing by 100 gives dGy*cm2, and 1 dGy*cm2 = 0.1
		// Gy * 1e-4 m2 = 1e-5 Gy.m2, so a stored 250 becomes 2.5e-5 Gy.m2.
		Double dap = number(ci.getStringAttrib(14));
		if (dap != null)
			values.addItem(numeric("122130", "Dose Area Product", dap / 100.0 * 1e-5, "Gy.m2", "Gy.m2"));
		// Like the DAP, kVp, CTDIvol and DLP are each added only when number yields a positive
		// value, whatever the ct flag is.
		Double kvp = number(ci.getStringAttrib(11));
		if (kvp != null)
			values.addItem(numeric("113733", "KVP", kvp, "kV", "kV"));
		Double ctdi = number(ci.getStringAttrib(2010));
		if (ctdi != null)
			values.addItem(numeric("113830", "Mean CTDIvol", ctdi, "mGy", "mGy"));
		Double dlp = number(ci.getStringAttrib(2002));
		if (dlp != null)
			values.addItem(numeric("113838", "DLP", dlp, "mGy.cm", "mGy.cm"));
		e.put(values);
		return e;
	}

	/**
	 * Builds a content item with its relationship, value type and one coded concept name.
	 */
	private static AttributeList item(String relationship, String valueType, String code, String scheme, String meaning) {
		AttributeList i = new AttributeList();
		StorageMsgOut.putString(i, RelationshipType, "CS", relationship);
		StorageMsgOut.putString(i, ValueType, "CS", valueType);
		i.put(code(ConceptNameCodeSequence, code, scheme, meaning));
		return i;
	}

	/**
	 * Concept names are always in the DCM scheme and units in UCUM.
	 */
	private static AttributeList numeric(String code, String meaning, double value, String unit, String unitMeaning) {
		AttributeList i = item("CONTAINS", "NUM", code, "DCM", meaning);
		AttributeList measured = new AttributeList();
		// Locale.ROOT keeps '.' as the decimal separator; %.6g gives six significant digits, e.g.
		// 120 becomes "120.000" and 2.5e-5 becomes "2.50000e-05", and DS values are limited to 16
		// characters, hence the length check.
		String v = String.format(Locale.ROOT, "%.6g", value).trim();
		StorageMsgOut.putString(measured, NumericValue, "DS", v.length() > 16 ? String.format(Locale.ROOT, "%.4e", value) : v);
		measured.put(code(MeasurementUnitsCodeSequence, unit, "UCUM", unitMeaning));
		SequenceAttribute seq = new SequenceAttribute(MeasuredValueSequence);
		seq.addItem(measured);
		i.put(seq);
		return i;
	}

	/**
	 * A sequence with a single code item; it serves for concept names, concept codes and
	 * measurement units alike.
	 */
	private static SequenceAttribute code(AttributeTag tag, String value, String scheme, String meaning) {
		AttributeList c = new AttributeList();
		StorageMsgOut.putString(c, TagFromName.CodeValue, "SH", value);
		StorageMsgOut.putString(c, TagFromName.CodingSchemeDesignator, "SH", scheme);
		StorageMsgOut.putString(c, TagFromName.CodeMeaning, "LO", meaning);
		SequenceAttribute s = new SequenceAttribute(tag);
		s.addItem(c);
		return s;
	}

	private static Double number(String s) {
		try {
			// A null string maps to -1 so that it ends as null like zero, negative or unparsable
			// input; " 12.5 " gives 12.5 and "0" gives null.
			double d = s != null ? Double.parseDouble(s.trim()) : -1;
			return d > 0 ? d : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
