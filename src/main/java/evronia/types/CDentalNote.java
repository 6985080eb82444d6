/*
 * A dental note together with its attributes.
 */
package evronia.types;

import java.io.Serializable;
import java.util.LinkedList;

import evronia.melmetra.DentalNote;
import evronia.melmetra.DentalNoteAttr;

public class CDentalNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DentalNote m_Note;
	private final LinkedList<DentalNoteAttr> m_Attributes;

	/** A null attribute list is replaced by an empty one. */
	public CDentalNote(DentalNote note, LinkedList<DentalNoteAttr> attributes) {
		m_Note = note;
		m_Attributes = attributes != null ? attributes : new LinkedList<>();
	}

	public DentalNote getNote() {
		return m_Note;
	}

	public LinkedList<DentalNoteAttr> getAttributes() {
		return m_Attributes;
	}
}
