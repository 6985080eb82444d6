/*
 * One patient found by a DICOM query/retrieve (C-FIND) at patient level: the patient data, the
 * number of studies the peer reported in NumberOfPatientRelatedStudies (may be missing), the
 * study instance UIDs found for the patient and whether images of the patient are available.
 */
package valroro.types;

import java.io.Serializable;
import java.util.LinkedList;

import solmetra.types.CPatient;

public class CQREntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CPatient m_CPatient;
	private String m_NumberOfStudiesFromTag;
	private final LinkedList<String> m_StudyInstanceUIDs = new LinkedList<>();
	private boolean m_ImageStatus;

	public CQREntry(CPatient cpatient) {
		m_CPatient = cpatient;
	}

	public CPatient getCPatient() {
		return m_CPatient;
	}

	/** The study count as the peer reported it, or null when the attribute was not returned. */
	public String getNumberOfStudiesFromTag() {
		return m_NumberOfStudiesFromTag;
	}

	public void setNumberOfStudiesFromTag(String numberOfStudies) {
		m_NumberOfStudiesFromTag = numberOfStudies;
	}

	/** Adds a study of this patient; a UID already listed is not added again. */
	public void addStudyInstanceUID(String uid) {
		if (uid != null && !m_StudyInstanceUIDs.contains(uid))
			m_StudyInstanceUIDs.add(uid);
	}

	public LinkedList<String> getStudyInstanceUIDs() {
		return m_StudyInstanceUIDs;
	}

	/** Number of distinct studies found for the patient. */
	public int getCalculatedNumberOfStudies() {
		return m_StudyInstanceUIDs.size();
	}

	/** True when images of the patient can be retrieved. */
	public boolean getImageStatus() {
		return m_ImageStatus;
	}

	public void setImageStatus(boolean available) {
		m_ImageStatus = available;
	}
}
