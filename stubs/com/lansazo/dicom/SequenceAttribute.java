/*
 * Stand-in for the outside DICOM toolkit's SequenceAttribute: an SQ element whose value is a list
 * of items, each an attribute list of its own. It is written with undefined lengths.
 */
package com.lansazo.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceAttribute extends Attribute {

	private static final long serialVersionUID = 1L;

	private final List<SequenceItem> items = new ArrayList<>();

	public SequenceAttribute(AttributeTag tag) {
		super(tag, "SQ");
	}

	public void addItem(AttributeList item) {
		items.add(new SequenceItem(item));
	}

	public Iterator<SequenceItem> iterator() {
		return items.iterator();
	}

	public int getNumberOfItems() {
		return items.size();
	}

	public SequenceItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * The attribute named tag in the first item of the sequence named sequenceTag in list, or null
	 * when the sequence, its item or the attribute is absent.
	 */
	public static Attribute getNamedAttributeFromWithinSequenceWithSingleItem(AttributeList list, AttributeTag sequenceTag, AttributeTag tag) {
		Attribute a = list.get(sequenceTag);
		if (a instanceof SequenceAttribute && ((SequenceAttribute) a).getNumberOfItems() > 0) {
			return ((SequenceAttribute) a).getItem(0).getAttributeList().get(tag);
		}
		return null;
	}

	@Override
	public String[] getStringValues() {
		return new String[0];
	}

	@Override
	byte[] getValueBytes() {
		return new byte[0];
	}

	@Override
	void setValueBytes(byte[] bytes) {
		// the items are read by AttributeList
	}

	@Override
	void write(OutputStream o, boolean explicit) throws IOException, DicomException {
		writeHeader(o, explicit, 0xffffffffL);
		for (SequenceItem item : items) {
			put32(o, 0xe000fffeL);
			put32(o, 0xffffffffL);
			AttributeList.writeAttributes(item.getAttributeList().values(), o, explicit);
			put32(o, 0xe00dfffeL);
			put32(o, 0);
		}
		put32(o, 0xe0ddfffeL);
		put32(o, 0);
	}
}
