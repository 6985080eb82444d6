/*
 * A note of the dental record made in a session: its type, the tooth it refers to (0 for none),
 * the text and a status.
 */
package evronia.melmetra;

import java.io.Serializable;

/**
 * Holds one dental note as a plain mutable bean. The no-argument constructor leaves every int at 0
 * and the text null, and setters replace single fields with no checks. The copy constructor gives
 * a separate object whose seven fields start equal to the source's, so later setter calls on one
 * never change the other.
 */
public class DentalNote implements Serializable {

	/**
	 * Java serialization compares this value with the one in a stream; changing it makes notes
	 * serialized earlier fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	private int m_nNoteID;
	private int m_nSessionID;
	private int m_nPatientID;
	private int m_nNoteType;
	private int m_nTooth;
	private String m_strNoteText;
	private int m_nStatus;

	public DentalNote() {
	}

	/** Copy constructor. */
	public DentalNote(DentalNote other) {
		// A null source throws NullPointerException; sharing the text String is harmless because
		// String is immutable.
		m_nNoteID = other.m_nNoteID;
		m_nSessionID = other.m_nSessionID;
		m_nPatientID = other.m_nPatientID;
		m_nNoteType = other.m_nNoteType;
		m_nTooth = other.m_nTooth;
		m_strNoteText = other.m_strNoteText;
		m_nStatus = other.m_nStatus;
	}

	public int getNoteID() {
		return m_nNoteID;
	}

	public void setNoteID(int noteID) {
		m_nNoteID = noteID;
	}

	public int getSessionID() {
		return m_nSessionID;
	}

	public void setSessionID(int sessionID) {
		m_nSessionID = sessionID;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int patientID) {
		m_nPatientID = patientID;
	}

	public int getNoteType() {
		return m_nNoteType;
	}

	public void setNoteType(int noteType) {
		m_nNoteType = noteType;
	}

	public int getTooth() {
		return m_nTooth;
	}

	public void setTooth(int tooth) {
		m_nTooth = tooth;
	}

	public String getNoteText() {
		return m_strNoteText;
	}

	public void setNoteText(String noteText) {
		m_strNoteText = noteText;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
