/*
 * Stand-in for the outside DICOM toolkit's OtherByteAttribute: a value kept as raw little endian
 * bytes. Besides OB it holds the other binary VRs (OW, OF, OD, OL, OV) and UN, such as private
 * elements read from implicit VR data; as text the bytes read as a backslash-delimited string.
 */
package com.lansazo.dicom;

import java.nio.charset.StandardCharsets;

public class OtherByteAttribute extends Attribute {

	private static final long serialVersionUID = 1L;

	private byte[] values = new byte[0];

	/** An OB attribute; for Pixel Data OW, which suits native pixel data of any depth. */
	public OtherByteAttribute(AttributeTag tag) {
		super(tag, tag.equals(TagFromName.PixelData) ? "OW" : "OB");
	}

	OtherByteAttribute(AttributeTag tag, String vr) {
		super(tag, vr);
	}

	public void setValues(byte[] values) {
		this.values = values;
	}

	@Override
	public String[] getStringValues() throws DicomException {
		StringAttribute text = new StringAttribute(tag, "LO");
		text.setValueBytes(values);
		return text.getStringValues();
	}

	@Override
	byte[] getValueBytes() {
		return values;
	}

	@Override
	void setValueBytes(byte[] bytes) {
		values = bytes;
	}
}
