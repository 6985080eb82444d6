/*
 * A Modality Worklist C-FIND request: the command set (PS3.7, 9.3.2.1) and the identifier built
 * from a search entry (PS3.4, K.6.1). The identifier asks for the scheduled procedure step, the
 * requested procedure, the patient and the private provider, scanner and clinic ids; the keys
 * the entry fills in are the matching criteria, the start date as a range.
 */
package valroro.pmdicom;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;

import solmetra.melmetra.Person;

public class PMWorklistFindRequestCommandMessage {

	/** Modality Worklist Information Model - FIND. */
	public static final String SOP_CLASS = "1.2.840.10008.5.1.4.31";

	static final AttributeTag ScheduledStationAETitle = new AttributeTag(0x0040, 0x0001);

	private final byte[] m_Command;

	public PMWorklistFindRequestCommandMessage() {
		PMDcmTools.CommandWriter w = new PMDcmTools.CommandWriter();
		w.ui(0x0002, SOP_CLASS);
		w.us(0x0100, 0x0020);
		w.us(0x0110, PMDcmTools.nextMessageID());
		w.us(0x0700, 0);
		w.us(0x0800, 0x0000);
		m_Command = w.toBytes();
	}

	/** The encoded command set. */
	public byte[] getBytes() {
		return m_Command;
	}

	/**
	 * The identifier in the given transfer syntax.
	 *
	 * @param startDateFrom first scheduled date (yyyymmdd) to find, 0 for no lower limit; the
	 *                      entry's start date is the upper limit
	 * @param entry         the matching keys; may be null to find all entries
	 */
	public byte[] getAttributeListBytes(String transferSyntaxUID, int startDateFrom, CWorklistEntry entry)
			throws IOException, DicomException {
		CWorklistEntry e = entry != null ? entry : new CWorklistEntry();
		AttributeList sps = new AttributeList();
		StorageMsgOut.putString(sps, ScheduledStationAETitle, "AE", e.getScheduledStationAeTitle());
		StorageMsgOut.putString(sps, TagFromName.ScheduledProcedureStepStartDate, "DA", dateRange(startDateFrom, e.getStartDate()));
		StorageMsgOut.putString(sps, TagFromName.ScheduledProcedureStepStartTime, "TM", null);
		StorageMsgOut.putString(sps, TagFromName.Modality, "CS", e.getModality());
		StorageMsgOut.putPersonName(sps, TagFromName.ScheduledPerformingPhysicianName, e.getPerformingPhysiciansName());
		StorageMsgOut.putString(sps, TagFromName.ScheduledProcedureStepDescription, "LO", e.getScheduledProcedureStepDescription());
		StorageMsgOut.putString(sps, TagFromName.ScheduledProcedureStepID, "SH", e.getScheduledProcedureStepID());
		SequenceAttribute spsSeq = new SequenceAttribute(TagFromName.ScheduledProcedureStepSequence);
		spsSeq.addItem(sps);

		AttributeList id = new AttributeList();
		StorageMsgOut.putString(id, TagFromName.SpecificCharacterSet, "CS", StorageMsgOut.CHARACTER_SET);
		id.put(spsSeq);
		StorageMsgOut.putString(id, TagFromName.RequestedProcedureID, "SH", e.getRequestedProcedureID());
		StorageMsgOut.putString(id, TagFromName.RequestedProcedureDescription, "LO", e.getRequestedProcedureDescription());
		StorageMsgOut.putString(id, TagFromName.StudyInstanceUID, "UI", e.getStudyInstanceUID());
		StorageMsgOut.putString(id, TagFromName.StudyDescription, "LO", e.getStudyDescription());
		StorageMsgOut.putString(id, TagFromName.AccessionNumber, "SH", e.getAccessionNumber());
		StorageMsgOut.putPersonName(id, TagFromName.ReferringPhysicianName, e.getReferringPhysiciansName());
		StorageMsgOut.putPersonName(id, TagFromName.RequestingPhysician, e.getRequestingPhysiciansName());
		StorageMsgOut.putPersonName(id, TagFromName.PerformingPhysicianName, null);

		Person p = e.getPerson();
		String name = p != null ? StorageMsgOut.getPersonNameString(p) : null;
		StorageMsgOut.putPersonName(id, TagFromName.PatientName, name);
		StorageMsgOut.putString(id, TagFromName.PatientID, "LO", p != null ? StorageMsgOut.cut(p.getExternalID(), 64) : null);
		StorageMsgOut.putString(id, TagFromName.OtherPatientIDs, "LO", p != null ? StorageMsgOut.cut(p.getOtherID(), 64) : null);
		StorageMsgOut.putString(id, TagFromName.PatientBirthDate, "DA", p != null ? StorageMsgOut.date(p.getDateOfBirth()) : null);
		StorageMsgOut.putString(id, TagFromName.PatientSex, "CS", null);
		StorageMsgOut.putPersonName(id, TagFromName.PatientBirthName, null);
		StorageMsgOut.putString(id, TagFromName.Occupation, "SH", null);

		int g = DcmConstants.VGR_PRIVATE_GROUP;
		for (int element : new int[] { DcmConstants.VGR_PRIVATE_PROVIDERID_TAG, DcmConstants.VGR_PRIVATE_SCANNERID_TAG,
				DcmConstants.VGR_PRIVATE_CLINICID_TAG })
			StorageMsgOut.putString(id, new AttributeTag(g, element), "LO", null);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		id.write(out, transferSyntaxUID, false, false);
		return out.toByteArray();
	}

	/** A DICOM date range: "from-to", "from-", "-to" or null for any date. */
	private static String dateRange(int from, int to) {
		String f = StorageMsgOut.date(from);
		String t = StorageMsgOut.date(to);
		if (f == null && t == null)
			return null;
		if (f != null && f.equals(t))
			return f;
		return (f != null ? f : "") + "-" + (t != null ? t : "");
	}
}
