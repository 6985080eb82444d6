/*
 * Stand-in for the outside DICOM toolkit's AttributeTag: a (group,element) pair naming a data
 * element. Tags are equal when group and element are, and sort in the order DICOM encodes them.
 */
package com.lansazo.dicom;

import java.io.Serializable;

public class AttributeTag implements Comparable<AttributeTag>, Serializable {

	private static final long serialVersionUID = 1L;

	private final int group;
	private final int element;

	public AttributeTag(int group, int element) {
		this.group = group & 0xffff;
		this.element = element & 0xffff;
	}

	public int getGroup() {
		return group;
	}

	public int getElement() {
		return element;
	}

	@Override
	public int compareTo(AttributeTag o) {
		return group != o.group ? Integer.compare(group, o.group) : Integer.compare(element, o.element);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttributeTag && ((AttributeTag) o).group == group && ((AttributeTag) o).element == element;
	}

	@Override
	public int hashCode() {
		return group << 16 | element;
	}

	@Override
	public String toString() {
		return String.format("(0x%04x,0x%04x)", group, element);
	}
}
