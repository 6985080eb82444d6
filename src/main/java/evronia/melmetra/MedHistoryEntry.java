/*
 * One answer of a medical history questionnaire: the question (entry type) and the answer text.
 */
package evronia.melmetra;

import java.io.Serializable;

public class MedHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nHistoryID;
	private int m_nEntryType;
	private String m_strValue;

	public MedHistoryEntry() {
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int historyID) {
		m_nHistoryID = historyID;
	}

	public int getEntryType() {
		return m_nEntryType;
	}

	public void setEntryType(int entryType) {
		m_nEntryType = entryType;
	}

	public String getValue() {
		return m_strValue;
	}

	public void setValue(String value) {
		m_strValue = value;
	}
}
