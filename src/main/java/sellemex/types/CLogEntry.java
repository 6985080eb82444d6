/*
 * One entry of the DICOM log as sent to the server: wraps the stored DicomLogEntry record.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.melmetra.DicomLogEntry;

public class CLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private DicomLogEntry m_RawDicomLog;

	public CLogEntry(DicomLogEntry rawLog) {
		m_RawDicomLog = rawLog;
	}

	public DicomLogEntry getRawDicomLog() { return m_RawDicomLog; }
}
