/*
 * Stand-in for the outside DICOM toolkit's PersonNameAttribute: a PN attribute, whose value
 * bytes are in the Specific Character Set of its data set.
 */
package com.lansazo.dicom;

public class PersonNameAttribute extends StringAttribute {

	private static final long serialVersionUID = 1L;

	public PersonNameAttribute(AttributeTag tag) {
		this(tag, null);
	}

	public PersonNameAttribute(AttributeTag tag, SpecificCharacterSet specificCharacterSet) {
		super(tag, "PN", specificCharacterSet);
	}

	/** The character set of the value; the default repertoire when the data set names none. */
	public SpecificCharacterSet getSpecificCharacterSet() {
		SpecificCharacterSet scs = getCharacterSet();
		return scs != null ? scs : new SpecificCharacterSet(null);
	}
}
