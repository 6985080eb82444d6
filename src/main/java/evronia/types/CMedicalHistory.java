/*
 * A medical history record together with its attributes.
 */
package evronia.types;

import java.io.Serializable;
import java.util.LinkedList;

import evronia.melmetra.MedHistAttr;
import evronia.melmetra.MedicalHistory;

public class CMedicalHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MedicalHistory m_History;
	private final LinkedList<MedHistAttr> m_Attributes;

	/** A null attribute list is replaced by an empty one. */
	public CMedicalHistory(MedicalHistory history, LinkedList<MedHistAttr> attributes) {
		m_History = history;
		m_Attributes = attributes != null ? attributes : new LinkedList<>();
	}

	public MedicalHistory getHistory() {
		return m_History;
	}

	public LinkedList<MedHistAttr> getAttributes() {
		return m_Attributes;
	}
}
