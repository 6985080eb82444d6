/*
 * Stand-in for the outside DICOM toolkit's SequenceItem: one item of a sequence, holding its own
 * attribute list.
 */
package com.lansazo.dicom;

import java.io.Serializable;

public class SequenceItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final AttributeList list;

	public SequenceItem(AttributeList list) {
		this.list = list;
	}

	public AttributeList getAttributeList() {
		return list;
	}
}
