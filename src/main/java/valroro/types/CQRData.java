/*
 * The result of a DICOM query (C-FIND): the entries found and the final DICOM status of the query
 * (0 success, 0xFE00 cancelled, failure codes otherwise).
 */
package valroro.types;

import java.io.Serializable;
import java.util.ArrayList;

public class CQRData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<CQREntry> m_Entries = new ArrayList<>();
	private int m_Status;

	public ArrayList<CQREntry> getEntries() {
		return m_Entries;
	}

	public void addEntry(CQREntry entry) {
		m_Entries.add(entry);
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int status) {
		m_Status = status;
	}
}
