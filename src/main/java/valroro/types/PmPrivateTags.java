/*
 * Private attributes that carry CT acquisition parameters of the imaging units: detector binning,
 * collimation, whether the image was taken weight bearing and the dose length product. They sit in
 * private group 0x0075, block 0x10, reserved by PRIVATE_CREATOR.
 */
package valroro.types;

import com.lansazo.dicom.AttributeTag;

public class PmPrivateTags {

	private PmPrivateTags() {
	}

	public static final String PRIVATE_CREATOR = "DENTAL CT PARAMETERS 1.0";
	public static final AttributeTag PrivateCreator = new AttributeTag(0x0075, 0x0010);
	public static final AttributeTag Binning = new AttributeTag(0x0075, 0x1001);
	public static final AttributeTag Collimation = new AttributeTag(0x0075, 0x1002);
	public static final AttributeTag WeigthBearing = new AttributeTag(0x0075, 0x1003);
	public static final AttributeTag DoseLengthProduct = new AttributeTag(0x0075, 0x1004);
}
