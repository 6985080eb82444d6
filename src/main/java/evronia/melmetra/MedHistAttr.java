/*
 * A typed value of a medical history record, such as a yes/no answer or a remark.
 */
package evronia.melmetra;

import java.io.Serializable;

/**
 * Holds one attribute of a medical history record, joined to it by history ID, with parallel int
 * and String value slots. This class never picks between the slots, so the attribute type is what
 * tells a reader which one matters.
 */
public class MedHistAttr implements Serializable {

	/**
	 * Changing this value makes attributes serialized with the old one fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int m_nHistoryID;
	private int m_nAttribType;
	private int m_nIntValue;
	private String m_strStringValue;
	private int m_nStatus;

	public MedHistAttr() {
	}

	/** Copy constructor. */
	public MedHistAttr(MedHistAttr other) {
		// Copies field by field; a null other throws NullPointerException, and the String is
		// shared, which is harmless since it is immutable.
		m_nHistoryID = other.m_nHistoryID;
		m_nAttribType = other.m_nAttribType;
		m_nIntValue = other.m_nIntValue;
		m_strStringValue = other.m_strStringValue;
		m_nStatus = other.m_nStatus;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int historyID) {
		m_nHistoryID = historyID;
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
