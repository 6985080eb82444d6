/*
 * Stand-in for the outside DICOM toolkit's IntegerStringAttribute: an IS (integer string)
 * attribute.
 */
package com.lansazo.dicom;

public class IntegerStringAttribute extends StringAttribute {

	private static final long serialVersionUID = 1L;

	public IntegerStringAttribute(AttributeTag tag) {
		super(tag, "IS");
	}
}
