/*
 * A clinic or office the installation serves: its id, name and status.
 */
package solmetra.melmetra;

import java.io.Serializable;

/**
 * Serializable holder whose setters store values unchecked; a new Clinic has id 0, a null name and
 * status 0.
 */
public class Clinic implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nClinicID;
	private String m_strClinicName;
	private int m_nStatus;

	public Clinic() {
	}

	/** Copy constructor. */
	public Clinic(Clinic other) {
		// All three fields are copied, so later setter calls on either object leave the other
		// unchanged.
		m_nClinicID = other.m_nClinicID;
		m_strClinicName = other.m_strClinicName;
		m_nStatus = other.m_nStatus;
	}

	public int getClinicID() {
		return m_nClinicID;
	}

	public void setClinicID(int clinicID) {
		m_nClinicID = clinicID;
	}

	public String getClinicName() {
		return m_strClinicName;
	}

	public void setClinicName(String clinicName) {
		m_strClinicName = clinicName;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
