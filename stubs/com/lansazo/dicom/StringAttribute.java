/*
 * Stand-in for the outside DICOM toolkit's text attributes (AE, AS, CS, DA, DS, DT, IS, LO, LT,
 * PN, SH, ST, TM, UC, UI, UR, UT): the values are kept as strings; values of the text VRs that
 * the Specific Character Set applies to are decoded and encoded with it.
 */
package com.lansazo.dicom;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StringAttribute extends Attribute {

	private static final long serialVersionUID = 1L;

	private final List<String> values = new ArrayList<>();
	private final SpecificCharacterSet specificCharacterSet;

	public StringAttribute(AttributeTag tag, String vr) {
		this(tag, vr, null);
	}

	StringAttribute(AttributeTag tag, String vr, SpecificCharacterSet specificCharacterSet) {
		super(tag, vr);
		this.specificCharacterSet = specificCharacterSet;
	}

	/** A new attribute holding the one value. */
	static StringAttribute of(AttributeTag tag, String vr, String value) {
		StringAttribute a = new StringAttribute(tag, vr);
		a.addValue(value);
		return a;
	}

	SpecificCharacterSet getCharacterSet() {
		return specificCharacterSet;
	}

	public void addValue(String value) {
		values.add(value);
	}

	@Override
	public String[] getStringValues() {
		return values.toArray(new String[0]);
	}

	private Charset charset() throws DicomException {
		boolean text = " LO LT PN SH ST UC UT ".contains(" " + vr + " ");
		return text && specificCharacterSet != null ? specificCharacterSet.getCharset() : StandardCharsets.ISO_8859_1;
	}

	@Override
	byte[] getValueBytes() throws DicomException {
		return String.join("\\", values).getBytes(charset());
	}

	@Override
	void setValueBytes(byte[] bytes) throws DicomException {
		values.clear();
		String s = new String(bytes, charset());
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) {
			end--;
		}
		if (end == 0) {
			return;
		}
		s = s.substring(0, end);
		if (" LT ST UT UR ".contains(" " + vr + " ")) {
			values.add(s);
		} else {
			for (String v : s.split("\\\\", -1)) {
				values.add(v.trim());
			}
		}
	}
}
