/*
 * Stand-in for the outside DICOM toolkit's PixelDataAttribute: the Pixel Data element. Native
 * pixel data is kept as little endian bytes and can be had per frame; encapsulated (compressed)
 * pixel data is kept as its fragments, the first being the basic offset table.
 */
package com.lansazo.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PixelDataAttribute extends OtherByteAttribute {

	private static final long serialVersionUID = 1L;

	private final int numberOfFrames;
	private List<byte[]> fragments;

	PixelDataAttribute(String vr, int numberOfFrames) {
		super(TagFromName.PixelData, vr);
		this.numberOfFrames = Math.max(1, numberOfFrames);
	}

	int getNumberOfFrames() {
		return numberOfFrames;
	}

	/** The fragments of encapsulated pixel data, or null for native pixel data. */
	List<byte[]> getFragments() {
		return fragments;
	}

	void setFragments(List<byte[]> fragments) {
		this.fragments = fragments;
	}

	/** The 16 bit pixel values, one array per frame. */
	public short[][] getPixelValues() throws DicomException {
		if (fragments != null) {
			throw new DicomException("Compressed pixel data");
		}
		short[] all = getShortValues();
		int perFrame = all.length / numberOfFrames;
		short[][] frames = new short[numberOfFrames][perFrame];
		for (int f = 0; f < numberOfFrames; f++) {
			System.arraycopy(all, f * perFrame, frames[f], 0, perFrame);
		}
		return frames;
	}

	@Override
	void write(OutputStream o, boolean explicit) throws IOException, DicomException {
		if (fragments == null) {
			super.write(o, explicit);
			return;
		}
		if (!explicit) {
			throw new DicomException("Compressed pixel data needs an explicit VR transfer syntax");
		}
		writeHeader(o, true, 0xffffffffL);
		for (byte[] f : fragments) {
			put32(o, 0xe000fffeL);
			put32(o, f.length + (f.length & 1));
			o.write(f);
			if ((f.length & 1) == 1) {
				o.write(0);
			}
		}
		put32(o, 0xe0ddfffeL);
		put32(o, 0);
	}
}
