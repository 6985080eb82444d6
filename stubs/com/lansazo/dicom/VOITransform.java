/*
 * Stand-in for the outside DICOM toolkit's VOITransform: the window center/width pairs that apply
 * to each frame, from the data set or from the frame's functional groups (Frame VOI LUT).
 */
package com.lansazo.dicom;

public class VOITransform {

	private final AttributeList list;

	public VOITransform(AttributeList list) {
		this.list = list;
	}

	private double[] values(int frame, AttributeTag tag) {
		Attribute a = list.getFrameAttribute(frame, tag);
		try {
			return a != null ? a.getDoubleValues() : new double[0];
		} catch (DicomException e) {
			return new double[0];
		}
	}

	/** The number of center/width pairs for the frame. */
	public int getNumberOfTransforms(int frame) {
		return Math.min(values(frame, TagFromName.WindowCenter).length, values(frame, TagFromName.WindowWidth).length);
	}

	public double getCenter(int frame, int transform) {
		return values(frame, TagFromName.WindowCenter)[transform];
	}

	public double getWidth(int frame, int transform) {
		return values(frame, TagFromName.WindowWidth)[transform];
	}
}
