/*
 * Stand-in for the outside DICOM toolkit's TransferSyntax: the UIDs of the transfer syntaxes the
 * code names, a description of the common ones ("Unrecognized" for others) and whether a syntax
 * uses explicit or implicit VR.
 */
package com.lansazo.dicom;

import java.util.Map;

public class TransferSyntax {

	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
	/** A private (non-standard) syntax: explicit VR little endian compressed with bzip2. */
	public static final String BzipExplicitVRLittleEndian = "1.3.6.1.4.1.5962.300.1";

	private static final Map<String, String> DESCRIPTIONS = Map.ofEntries(
			Map.entry(ImplicitVRLittleEndian, "Implicit VR Little Endian"),
			Map.entry(ExplicitVRLittleEndian, "Explicit VR Little Endian"),
			Map.entry(DeflatedExplicitVRLittleEndian, "Deflated Explicit VR Little Endian"),
			Map.entry(ExplicitVRBigEndian, "Explicit VR Big Endian"),
			Map.entry(BzipExplicitVRLittleEndian, "Bzip2 Explicit VR Little Endian"),
			Map.entry("1.2.840.10008.1.2.4.50", "JPEG Baseline"),
			Map.entry("1.2.840.10008.1.2.4.51", "JPEG Extended"),
			Map.entry("1.2.840.10008.1.2.4.57", "JPEG Lossless"),
			Map.entry("1.2.840.10008.1.2.4.70", "JPEG Lossless SV1"),
			Map.entry("1.2.840.10008.1.2.4.80", "JPEG-LS Lossless"),
			Map.entry("1.2.840.10008.1.2.4.81", "JPEG-LS Near-Lossless"),
			Map.entry("1.2.840.10008.1.2.4.90", "JPEG 2000 Lossless"),
			Map.entry("1.2.840.10008.1.2.4.91", "JPEG 2000"),
			Map.entry("1.2.840.10008.1.2.5", "RLE Lossless"));

	private final String uid;

	public TransferSyntax(String uid) {
		this.uid = uid;
	}

	public String getUID() {
		return uid;
	}

	public String getDescription() {
		return uid != null ? DESCRIPTIONS.getOrDefault(uid, "Unrecognized") : "Unrecognized";
	}

	public static boolean isImplicitVR(String uid) {
		return ImplicitVRLittleEndian.equals(uid);
	}

	public static boolean isExplicitVR(String uid) {
		return uid != null && !isImplicitVR(uid);
	}

	/** Whether pixel data are encapsulated (compressed) in this syntax. */
	static boolean isEncapsulated(String uid) {
		return !isImplicitVR(uid) && !ExplicitVRLittleEndian.equals(uid) && !DeflatedExplicitVRLittleEndian.equals(uid)
				&& !ExplicitVRBigEndian.equals(uid) && !BzipExplicitVRLittleEndian.equals(uid);
	}
}
