/*
 * Stand-in for the outside DICOM toolkit's Attribute: one data element (tag, value representation
 * and values) of an AttributeList. Subclasses hold the values by kind (text, binary numbers, raw
 * bytes, sequences); this class gives the value getters the code uses, for single attributes and as
 * static look-ups in a list that answer the default when the attribute is absent, and encodes the
 * element in little endian, explicit or implicit VR.
 */
package com.lansazo.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;

	final AttributeTag tag;
	final String vr;

	protected Attribute(AttributeTag tag, String vr) {
		this.tag = tag;
		this.vr = vr;
	}

	public AttributeTag getTag() {
		return tag;
	}

	/** The values as strings; binary numbers come as decimal text. */
	public abstract String[] getStringValues() throws DicomException;

	/** The value field as little endian bytes, without padding. */
	abstract byte[] getValueBytes() throws DicomException;

	/** Sets the values from a value field read from a stream. */
	abstract void setValueBytes(byte[] bytes) throws DicomException;

	public byte[] getByteValues() throws DicomException {
		return getValueBytes();
	}

	public short[] getShortValues() throws DicomException {
		byte[] b = getValueBytes();
		short[] s = new short[b.length / 2];
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	public double[] getDoubleValues() throws DicomException {
		String[] s = getStringValues();
		double[] d = new double[s.length];
		try {
			for (int i = 0; i < s.length; i++) {
				d[i] = Double.parseDouble(s[i].trim());
			}
		} catch (NumberFormatException e) {
			throw new DicomException("Not a number in " + tag + ": " + e.getMessage());
		}
		return d;
	}

	public String getSingleStringValueOrNull() {
		try {
			String[] v = getStringValues();
			return v.length > 0 ? v[0] : null;
		} catch (DicomException e) {
			return null;
		}
	}

	public String getSingleStringValueOrEmptyString() {
		return getSingleStringValueOrDefault("");
	}

	public String getSingleStringValueOrDefault(String dflt) {
		String s = getSingleStringValueOrNull();
		return s != null ? s : dflt;
	}

	public int getSingleIntegerValueOrDefault(int dflt) {
		String s = getSingleStringValueOrNull();
		if (s != null) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				try {
					return (int) Double.parseDouble(s.trim());
				} catch (NumberFormatException e2) {
					// not a number
				}
			}
		}
		return dflt;
	}

	public double getSingleDoubleValueOrDefault(double dflt) {
		try {
			double[] d = getDoubleValues();
			return d.length > 0 ? d[0] : dflt;
		} catch (DicomException e) {
			return dflt;
		}
	}

	public String getDelimitedStringValuesOrEmptyString() {
		try {
			return String.join("\\", getStringValues());
		} catch (DicomException e) {
			return "";
		}
	}

	public static String getSingleStringValueOrNull(AttributeList list, AttributeTag tag) {
		Attribute a = list.get(tag);
		return a != null ? a.getSingleStringValueOrNull() : null;
	}

	public static String getSingleStringValueOrEmptyString(AttributeList list, AttributeTag tag) {
		return getSingleStringValueOrDefault(list, tag, "");
	}

	public static String getSingleStringValueOrDefault(AttributeList list, AttributeTag tag, String dflt) {
		Attribute a = list.get(tag);
		return a != null ? a.getSingleStringValueOrDefault(dflt) : dflt;
	}

	public static int getSingleIntegerValueOrDefault(AttributeList list, AttributeTag tag, int dflt) {
		Attribute a = list.get(tag);
		return a != null ? a.getSingleIntegerValueOrDefault(dflt) : dflt;
	}

	public static double getSingleDoubleValueOrDefault(AttributeList list, AttributeTag tag, double dflt) {
		Attribute a = list.get(tag);
		return a != null ? a.getSingleDoubleValueOrDefault(dflt) : dflt;
	}

	/** The values as numbers, or null when the attribute is absent or not numeric. */
	public static double[] getDoubleValues(AttributeList list, AttributeTag tag) {
		Attribute a = list.get(tag);
		try {
			return a != null ? a.getDoubleValues() : null;
		} catch (DicomException e) {
			return null;
		}
	}

	static boolean isLongVR(String vr) {
		return " OB OD OF OL OV OW SQ SV UC UN UR UT UV ".contains(" " + vr + " ");
	}

	static void put16(OutputStream o, int v) throws IOException {
		o.write(v);
		o.write(v >> 8);
	}

	static void put32(OutputStream o, long v) throws IOException {
		put16(o, (int) v);
		put16(o, (int) (v >> 16));
	}

	void writeHeader(OutputStream o, boolean explicit, long length) throws IOException, DicomException {
		put16(o, tag.getGroup());
		put16(o, tag.getElement());
		if (!explicit) {
			put32(o, length);
		} else {
			o.write(vr.charAt(0));
			o.write(vr.charAt(1));
			if (isLongVR(vr)) {
				put16(o, 0);
				put32(o, length);
			} else if (length > 0xffff) {
				throw new DicomException("Value too long for " + vr + " in " + tag);
			} else {
				put16(o, (int) length);
			}
		}
	}

	/** Writes the whole element, padded to even length. */
	void write(OutputStream o, boolean explicit) throws IOException, DicomException {
		byte[] v = getValueBytes();
		int pad = v.length & 1;
		writeHeader(o, explicit, v.length + pad);
		o.write(v);
		if (pad == 1) {
			o.write(this instanceof StringAttribute && !vr.equals("UI") ? ' ' : 0);
		}
	}

	@Override
	public String toString() {
		return tag + " " + vr + " " + getDelimitedStringValuesOrEmptyString();
	}
}
