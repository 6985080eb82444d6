/*
 * Stand-in for the outside DICOM toolkit's binary number attributes (US, SS, UL, SL, FL, FD, AT,
 * SV, UV): the values are kept as numbers and encoded as little endian binary.
 */
package com.lansazo.dicom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NumericAttribute extends Attribute {

	private static final long serialVersionUID = 1L;

	private double[] values = new double[0];

	public NumericAttribute(AttributeTag tag, String vr) {
		super(tag, vr);
	}

	/** A new attribute holding the one value. */
	static NumericAttribute of(AttributeTag tag, String vr, long value) {
		NumericAttribute a = new NumericAttribute(tag, vr);
		a.addValue(value);
		return a;
	}

	public void addValue(double value) {
		values = Arrays.copyOf(values, values.length + 1);
		values[values.length - 1] = value;
	}

	private int size() {
		return vr.equals("US") || vr.equals("SS") ? 2 : vr.equals("FD") || vr.equals("SV") || vr.equals("UV") ? 8 : 4;
	}

	@Override
	public double[] getDoubleValues() {
		return values.clone();
	}

	@Override
	public String[] getStringValues() {
		String[] s = new String[values.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = vr.equals("FL") ? Float.toString((float) values[i])
					: vr.equals("FD") ? Double.toString(values[i]) : Long.toString((long) values[i]);
		}
		return s;
	}

	@Override
	byte[] getValueBytes() {
		ByteBuffer b = ByteBuffer.allocate(values.length * size()).order(ByteOrder.LITTLE_ENDIAN);
		for (double v : values) {
			switch (vr) {
			case "US": case "SS": b.putShort((short) v); break;
			case "FL": b.putFloat((float) v); break;
			case "FD": b.putDouble(v); break;
			case "SV": case "UV": b.putLong((long) v); break;
			case "AT": b.putShort((short) ((long) v >> 16)).putShort((short) v); break;
			default: b.putInt((int) (long) v);
			}
		}
		return b.array();
	}

	@Override
	void setValueBytes(byte[] bytes) {
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		values = new double[bytes.length / size()];
		for (int i = 0; i < values.length; i++) {
			switch (vr) {
			case "US": values[i] = b.getShort() & 0xffff; break;
			case "SS": values[i] = b.getShort(); break;
			case "UL": values[i] = b.getInt() & 0xffffffffL; break;
			case "FL": values[i] = b.getFloat(); break;
			case "FD": values[i] = b.getDouble(); break;
			case "SV": case "UV": values[i] = b.getLong(); break;
			case "AT": values[i] = (long) (b.getShort() & 0xffff) << 16 | (b.getShort() & 0xffff); break;
			default: values[i] = b.getInt();
			}
		}
	}
}
