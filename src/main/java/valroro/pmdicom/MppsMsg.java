/*
 * The data sets of Modality Performed Procedure Step messages (PS3.4, F.7.2): the N-CREATE data
 * set that starts a step (scheduled step references, patient, the step's id, station, start and
 * status, empty end and series) and the N-SET data set that ends it (status, end date and time and
 * the series performed with the images stored).
 */
package valroro.pmdicom;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

public class MppsMsg {

	/**
	 * Tags built directly from group and element numbers. They are package visible, so other
	 * classes in this package can use them too.
	 */
	static final AttributeTag ScheduledStepAttributesSequence = new AttributeTag(0x0040, 0x0270);
	static final AttributeTag ReferencedStudySequence = new AttributeTag(0x0008, 0x1110);
	static final AttributeTag ReferencedPatientSequence = new AttributeTag(0x0008, 0x1120);
	static final AttributeTag ProcedureCodeSequence = new AttributeTag(0x0008, 0x1032);
	static final AttributeTag PerformedStationAETitle = new AttributeTag(0x0040, 0x0241);
	static final AttributeTag PerformedStationName = new AttributeTag(0x0040, 0x0242);
	static final AttributeTag PerformedLocation = new AttributeTag(0x0040, 0x0243);
	static final AttributeTag PerformedProcedureStepStartDate = new AttributeTag(0x0040, 0x0244);
	static final AttributeTag PerformedProcedureStepStartTime = new AttributeTag(0x0040, 0x0245);
	static final AttributeTag PerformedProcedureStepEndDate = new AttributeTag(0x0040, 0x0250);
	static final AttributeTag PerformedProcedureStepEndTime = new AttributeTag(0x0040, 0x0251);
	static final AttributeTag PerformedProcedureStepStatus = new AttributeTag(0x0040, 0x0252);
	static final AttributeTag PerformedProcedureStepID = new AttributeTag(0x0040, 0x0253);
	static final AttributeTag PerformedProcedureStepDescription = new AttributeTag(0x0040, 0x0254);
	static final AttributeTag PerformedProcedureTypeDescription = new AttributeTag(0x0040, 0x0255);
	static final AttributeTag PerformedProtocolCodeSequence = new AttributeTag(0x0040, 0x0260);
	static final AttributeTag ScheduledProtocolCodeSequence = new AttributeTag(0x0040, 0x0008);
	static final AttributeTag PerformedSeriesSequence = new AttributeTag(0x0040, 0x0340);
	static final AttributeTag ProtocolName = new AttributeTag(0x0018, 0x1030);
	static final AttributeTag RetrieveAETitle = new AttributeTag(0x0008, 0x0054);
	static final AttributeTag ReferencedImageSequence = new AttributeTag(0x0008, 0x1140);
	static final AttributeTag ReferencedNonImageCompositeSOPInstanceSequence = new AttributeTag(0x0040, 0xa375);

	/**
	 * Only static members, so no instance is ever made.
	 */
	private MppsMsg() {
	}

	/**
	 * The data set of an MPPS message in the given transfer syntax.
	 *
	 * @param commandField 0x0140 for N-CREATE, 0x0120 for N-SET
	 * @param entry        the worklist entry the step performs; carries the patient
	 * @param cae          the MPPS peer (not part of the data set)
	 * @param cseries      the series performed, with the images stored in it; may be null
	 */
	public static byte[] getAttributeListBytes(String transferSyntaxUID, int commandField, CWorklistEntry entry, CStudy cstudy,
			PerformedProcedureStep pps, CDicomAe cae, CSeries cseries) throws IOException, DicomException {
		// Any commandField other than 0x0140 builds the N-SET data set, so 0x0120 and any other
		// value both take setList. cae is not read here.
		AttributeList list = commandField == 0x0140 ? createList(entry, cstudy, pps, cseries) : setList(pps, cseries);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The list is encoded in the transfer syntax the caller passes in, so the data set matches
		// what the association agreed on.
		list.write(out, transferSyntaxUID, false, false);
		return out.toByteArray();
	}

	private static AttributeList createList(CWorklistEntry entry, CStudy cstudy, PerformedProcedureStep pps, CSeries cseries) {
		// A null entry is replaced by an empty CWorklistEntry, so the getter calls below need no
		// null checks of their own.
		CWorklistEntry e = entry != null ? entry : new CWorklistEntry();
		AttributeList list = new AttributeList();
		StorageMsgOut.putString(list, TagFromName.SpecificCharacterSet, "CS", StorageMsgOut.CHARACTER_SET);

		// When the worklist has no study UID, it is taken from cstudy's study if there is one.
		// Otherwise the null or empty value is passed on as is.
		String studyUID = e.getStudyInstanceUID();
		if ((studyUID == null || studyUID.isEmpty()) && cstudy != null && cstudy.getStudy() != null)
			studyUID = cstudy.getStudy().getStudyInstanceUID();
		// The one item of the Scheduled Step Attributes Sequence. Its Referenced Study and
		// Scheduled Protocol Code sequences are put in empty.
		AttributeList scheduled = new AttributeList();
		StorageMsgOut.putString(scheduled, TagFromName.StudyInstanceUID, "UI", studyUID);
		scheduled.put(new SequenceAttribute(ReferencedStudySequence));
		// Values go through StorageMsgOut.cut with the SH limit of 16 or the LO limit of 64
		// characters, matching the VR passed alongside.
		StorageMsgOut.putString(scheduled, TagFromName.AccessionNumber, "SH", StorageMsgOut.cut(e.getAccessionNumber(), 16));
		StorageMsgOut.putString(scheduled, TagFromName.RequestedProcedureID, "SH", StorageMsgOut.cut(e.getRequestedProcedureID(), 16));
		StorageMsgOut.putString(scheduled, TagFromName.RequestedProcedureDescription, "LO",
				StorageMsgOut.cut(e.getRequestedProcedureDescription(), 64));
		StorageMsgOut.putString(scheduled, TagFromName.ScheduledProcedureStepID, "SH", StorageMsgOut.cut(e.getScheduledProcedureStepID(), 16));
		StorageMsgOut.putString(scheduled, TagFromName.ScheduledProcedureStepDescription, "LO",
				StorageMsgOut.cut(e.getScheduledProcedureStepDescription(), 64));
		scheduled.put(new SequenceAttribute(ScheduledProtocolCodeSequence));
		SequenceAttribute scheduledSeq = new SequenceAttribute(ScheduledStepAttributesSequence);
		scheduledSeq.addItem(scheduled);
		list.put(scheduledSeq);

		// Without a patient, the name, ID and birth date are all passed as null.
		CPatient patient = e.getCPatient();
		StorageMsgOut.putPersonName(list, TagFromName.PatientName,
				patient != null ? StorageMsgOut.getPersonNameString(patient.getPerson()) : null);
		StorageMsgOut.putString(list, TagFromName.PatientID, "LO", patient != null ? StorageMsgOut.cut(patient.getExternalID(), 64) : null);
		StorageMsgOut.putString(list, TagFromName.PatientBirthDate, "DA", patient != null ? StorageMsgOut.date(patient.getBirthDateAsInt()) : null);
		String sex = patient != null ? patient.getGender() : null;
		// Sex is kept only when it is exactly "M", "F" or "O". Anything else, such as "m" or "U",
		// gives null.
		StorageMsgOut.putString(list, TagFromName.PatientSex, "CS", "M".equals(sex) || "F".equals(sex) || "O".equals(sex) ? sex : null);
		list.put(new SequenceAttribute(ReferencedPatientSequence));

		// pps is used without a null check, so it must not be null.
		StorageMsgOut.putString(list, PerformedProcedureStepID, "SH", StorageMsgOut.cut(pps.getStepID(), 16));
		StorageMsgOut.putString(list, PerformedStationAETitle, "AE", StorageMsgOut.cut(pps.getPerformedStationAeTitle(), 16));
		StorageMsgOut.putString(list, PerformedStationName, "SH", StorageMsgOut.cut(pps.getPerformedStationName(), 16));
		StorageMsgOut.putString(list, PerformedLocation, "SH", StorageMsgOut.cut(pps.getPerformedLocation(), 16));
		StorageMsgOut.putString(list, PerformedProcedureStepStartDate, "DA", StorageMsgOut.date(pps.getStartDate()));
		// The start time goes through hhmmss, so a value carrying milliseconds is reduced before
		// it is stored as TM.
		StorageMsgOut.putString(list, PerformedProcedureStepStartTime, "TM", hhmmss(pps.getStartTime()));
		StorageMsgOut.putString(list, PerformedProcedureStepStatus, "CS", pps.getStepStatus());
		// The performed step description reuses the entry's requested procedure description, the
		// same value the scheduled item carries.
		StorageMsgOut.putString(list, PerformedProcedureStepDescription, "LO", StorageMsgOut.cut(e.getRequestedProcedureDescription(), 64));
		// The type description, end date and end time are passed as null here. The end values are
		// filled only by the N-SET list.
		StorageMsgOut.putString(list, PerformedProcedureTypeDescription, "LO", null);
		list.put(new SequenceAttribute(ProcedureCodeSequence));
		StorageMsgOut.putString(list, PerformedProcedureStepEndDate, "DA", null);
		StorageMsgOut.putString(list, PerformedProcedureStepEndTime, "TM", null);
		// When the entry has no modality, it is taken from the performed series. This calls
		// cseries.getSeries() without checking that result for null.
		String modality = e.getModality();
		if ((modality == null || modality.isEmpty()) && cseries != null)
			modality = cseries.getSeries().getModality();
		StorageMsgOut.putString(list, TagFromName.Modality, "CS", modality);
		StorageMsgOut.putString(list, TagFromName.StudyID, "SH", null);
		list.put(new SequenceAttribute(PerformedProtocolCodeSequence));
		// At creation the Performed Series Sequence is empty; its items come with the N-SET.
		list.put(new SequenceAttribute(PerformedSeriesSequence));
		return list;
	}

	private static AttributeList setList(PerformedProcedureStep pps, CSeries cseries) {
		AttributeList list = new AttributeList();
		// Both lists start with the same Specific Character Set value from StorageMsgOut.
		StorageMsgOut.putString(list, TagFromName.SpecificCharacterSet, "CS", StorageMsgOut.CHARACTER_SET);
		StorageMsgOut.putString(list, PerformedProcedureStepStatus, "CS", pps.getStepStatus());
		StorageMsgOut.putString(list, PerformedProcedureStepEndDate, "DA", StorageMsgOut.date(pps.getEndDate()));
		StorageMsgOut.putString(list, PerformedProcedureStepEndTime, "TM", hhmmss(pps.getEndTime()));
		SequenceAttribute seriesSeq = new SequenceAttribute(PerformedSeriesSequence);
		// Without cseries, the Performed Series Sequence is written with no items.
		if (cseries != null) {
			Series s = cseries.getSeries();
			AttributeList item = new AttributeList();
			StorageMsgOut.putPersonName(item, TagFromName.PerformingPhysicianName, null);
			StorageMsgOut.putString(item, ProtocolName, "LO", StorageMsgOut.cut(s.getSeriesDescription(), 64));
			StorageMsgOut.putPersonName(item, TagFromName.OperatorsName, null);
			String seriesUID = s.getSeriesInstanceUID();
			SequenceAttribute images = new SequenceAttribute(ReferencedImageSequence);
			// The images add one Referenced Image item each, in the order getImages returns them.
			// While the series UID is still null or empty, it is read from each image's string
			// attribute 16, until one gives a value.
			for (CDecodedImage cdi : cseries.getImages()) {
				CImage ci = cdi.getCImage();
				if (seriesUID == null || seriesUID.isEmpty())
					seriesUID = ci.getStringAttrib(16);
				AttributeList ref = new AttributeList();
				StorageMsgOut.putString(ref, TagFromName.ReferencedSOPClassUID, "UI", StorageMsgOut.setSopClassUID(ci, -1, null, null));
				StorageMsgOut.putString(ref, TagFromName.ReferencedSOPInstanceUID, "UI", StorageMsgOut.setSopInstanceUID(ci, -1, null));
				images.addItem(ref);
			}
			// The series UID is put only after the loop, because the loop may be what fills it.
			StorageMsgOut.putString(item, TagFromName.SeriesInstanceUID, "UI", seriesUID);
			StorageMsgOut.putString(item, TagFromName.SeriesDescription, "LO", StorageMsgOut.cut(s.getSeriesDescription(), 64));
			StorageMsgOut.putString(item, RetrieveAETitle, "AE", null);
			item.put(images);
			// The non-image reference sequence is always added empty.
			item.put(new SequenceAttribute(ReferencedNonImageCompositeSOPInstanceSequence));
			seriesSeq.addItem(item);
		}
		list.put(seriesSeq);
		return list;
	}

	/** hhmmss of a time that may carry milliseconds (hhmmssmmm) or not. */
	private static String hhmmss(int time) {
		// Zero or a negative time means none and gives null, so nothing is stored for it.
		if (time <= 0)
			return null;
		// For example, 93015 is at most 235959, so %06d pads it to "093015". 93015123, a time
		// carrying milliseconds, is above 235959 and goes to StorageMsgOut.time instead.
		return time > 235959 ? StorageMsgOut.time(time) : String.format("%06d", time);
	}
}
