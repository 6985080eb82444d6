/*
 * Stand-in for the outside DICOM toolkit's DicomInputStream: a stream of DICOM data that notes
 * whether it starts with Part 10 file meta information (a 128 byte preamble and "DICM", or group
 * 0002 right away) and in which transfer syntax its data set is to be read. Without meta
 * information the syntax is the one given, or else guessed from the first element (explicit VR
 * when a VR follows the tag). The bytes themselves pass through unchanged.
 */
package com.lansazo.dicom;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DicomInputStream extends FilterInputStream {

	private boolean haveMeta;
	/** Set once an AttributeList has read the meta information. */
	boolean metaRead;
	private String transferSyntaxUID;

	public DicomInputStream(InputStream in) throws IOException {
		this(in, null, true);
	}

	/**
	 * @param transferSyntaxUID the syntax of the data set when there is no meta information, or
	 *            null to guess it
	 * @param tryMeta whether to look for meta information
	 */
	public DicomInputStream(InputStream in, String transferSyntaxUID, boolean tryMeta) throws IOException {
		super(in.markSupported() ? in : new BufferedInputStream(in));
		this.transferSyntaxUID = transferSyntaxUID;
		if (tryMeta) {
			this.in.mark(132);
			byte[] b = this.in.readNBytes(132);
			haveMeta = b.length == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M';
			if (!haveMeta) {
				this.in.reset();
				haveMeta = b.length > 1 && b[0] == 2 && b[1] == 0;
			}
		}
		if (!haveMeta && this.transferSyntaxUID == null) {
			this.in.mark(6);
			byte[] b = this.in.readNBytes(6);
			this.in.reset();
			boolean explicit = b.length == 6 && b[4] >= 'A' && b[4] <= 'Z' && b[5] >= 'A' && b[5] <= 'Z';
			this.transferSyntaxUID = explicit ? TransferSyntax.ExplicitVRLittleEndian : TransferSyntax.ImplicitVRLittleEndian;
		}
	}

	public boolean haveMetaHeader() {
		return haveMeta;
	}

	String getTransferSyntaxToReadDataSet() {
		return transferSyntaxUID != null ? transferSyntaxUID : TransferSyntax.ExplicitVRLittleEndian;
	}

	void setTransferSyntaxToReadDataSet(String transferSyntaxUID) {
		this.transferSyntaxUID = transferSyntaxUID;
	}
}
