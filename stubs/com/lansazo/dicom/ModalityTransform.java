/*
 * Stand-in for the outside DICOM toolkit's ModalityTransform: the rescale (modality LUT) of each
 * frame, from Rescale Intercept/Slope of the data set or of the frame's functional groups
 * (Pixel Value Transformation); without one the identity (intercept 0, slope 1).
 */
package com.lansazo.dicom;

public class ModalityTransform {

	private final AttributeList list;

	public ModalityTransform(AttributeList list) {
		this.list = list;
	}

	public double getRescaleIntercept(int frame) {
		Attribute a = list.getFrameAttribute(frame, TagFromName.RescaleIntercept);
		return a != null ? a.getSingleDoubleValueOrDefault(0) : 0;
	}

	public double getRescaleSlope(int frame) {
		Attribute a = list.getFrameAttribute(frame, TagFromName.RescaleSlope);
		return a != null ? a.getSingleDoubleValueOrDefault(1) : 1;
	}
}
