/*
 * Constants of the DICOM interface: the modalities offered as worklist and query filters, the
 * private attributes the program writes and reads (its own image group and the group in which some
 * worklist providers send provider, scanner and clinic ids), SOP classes missing from the toolkit's
 * SOPClass list, and the mapping of tooth codes to tooth indexes.
 */
package valroro.types;

import sellemex.types.ToothMask;

public class DcmConstants {

	private DcmConstants() {
	}

	/** Modality filters; index 0 stands for "any modality". */
	public static final String[] QUERY_MODALITIES = { "*", "CR", "CT", "DX", "IO", "MG", "MR", "OP", "OT", "PX", "RG", "XC" };

	/** Private group of the program's own image attributes, reserved by RX_PRIVATE_CREATOR. */
	public static final int RX_PRIVATE_IMAGE_GROUP = 0x0071;
	/** Private creator element (group,0010) and its value; the attributes below sit in block 0x10. */
	public static final int RX_PRIVATE_CREATOR_ELEMENT = 0x0010;
	public static final String RX_PRIVATE_CREATOR = "DENTAL IMAGE INFO 1.0";
	/** Serialized, compressed image info record (OB). */
	public static final int RX_PRIVATE_IMAGE_INFO = 0x1001;
	/** Image data as XML, compressed (OB). */
	public static final int RX_PRIVATE_IMAGE_XML_DATA = 0x1002;
	public static final int RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION = 0x1010;
	public static final int RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER = 0x1011;
	public static final int RX_PRIVATE_SMARTPAN_INSTANCE_UID = 0x1020;
	public static final int RX_PRIVATE_SMARTPAN_LAYER = 0x1021;
	public static final int RX_PRIVATE_SMARTPAN_SLICE = 0x1022;
	public static final int RX_PRIVATE_RESLICER_INSTANCE_UID = 0x1030;
	public static final int RX_PRIVATE_RESLICER_SLICE = 0x1031;

	/** Private group of worklist providers that send provider, scanner and clinic ids. */
	public static final int VGR_PRIVATE_GROUP = 0x0073;
	public static final int VGR_PRIVATE_PROVIDERID_TAG = 0x1001;
	public static final int VGR_PRIVATE_SCANNERID_TAG = 0x1002;
	public static final int VGR_PRIVATE_CLINICID_TAG = 0x1003;

	/** SOP classes of encapsulated surface models. */
	public static final String UID_SOP_EncapsulatedSTLStorage = "1.2.840.10008.5.1.4.1.1.104.3";
	public static final String UID_SOP_EncapsulatedOBJStorage = "1.2.840.10008.5.1.4.1.1.104.4";
	public static final String UID_SOP_EncapsulatedMTLStorage = "1.2.840.10008.5.1.4.1.1.104.5";

	/** Coding scheme of tooth codes in the anatomic structure sequences (FDI two-digit notation). */
	public static final String TOOTH_CODING_SCHEME = "ISO3950";

	/**
	 * Index of a tooth in the tooth mask for an ISO 3950 (FDI) tooth code such as "11" or "48";
	 * -1 for a code that names no permanent tooth.
	 */
	public static int toothIndexByCode(String code) {
		if (code == null)
			return -1;
		String c = code.trim();
		for (int i = 0; i < 32; i++) {
			if (c.equals(ToothMask.toothLabelFDI(i, false)))
				return i;
		}
		return -1;
	}
}
