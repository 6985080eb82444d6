/*
 * A typed value attached to a dental note.
 */
package evronia.melmetra;

import java.io.Serializable;

/**
 * Carries one attribute of a dental note, linked to it only by note ID, with both an int slot and
 * a String slot; nothing here decides which slot is used, so readers go by the attribute type. New
 * objects hold 0 and null, and the copy constructor carries all five fields over.
 */
public class DentalNoteAttr implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nNoteID;
	private int m_nAttribType;
	private int m_nIntValue;
	private String m_strStringValue;
	private int m_nStatus;

	public DentalNoteAttr() {
	}

	/** Copy constructor. */
	public DentalNoteAttr(DentalNoteAttr other) {
		// Reading other's private fields directly works because it is the same class; a null other
		// throws NullPointerException.
		m_nNoteID = other.m_nNoteID;
		m_nAttribType = other.m_nAttribType;
		m_nIntValue = other.m_nIntValue;
		m_strStringValue = other.m_strStringValue;
		m_nStatus = other.m_nStatus;
	}

	public int getNoteID() {
		return m_nNoteID;
	}

	public void setNoteID(int noteID) {
		m_nNoteID = noteID;
	}

	public int getAttribType() {
		return m_nAttribType;
	}

	public void setAttribType(int attribType) {
		m_nAttribType = attribType;
	}

	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int intValue) {
		m_nIntValue = intValue;
	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String stringValue) {
		m_strStringValue = stringValue;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
