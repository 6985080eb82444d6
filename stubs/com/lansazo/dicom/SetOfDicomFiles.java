/*
 * Stand-in for the outside DICOM toolkit's SetOfDicomFiles: DICOM files to send together, each
 * noted with the SOP class, SOP instance and transfer syntax read from its meta information.
 */
package com.lansazo.dicom;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

public class SetOfDicomFiles extends LinkedHashSet<SetOfDicomFiles.DicomFile> {

	private static final long serialVersionUID = 1L;

	/** One file of the set. */
	public static class DicomFile {
		private final String fileName;
		private final String sopClassUID;
		private final String sopInstanceUID;
		private final String transferSyntaxUID;

		DicomFile(String fileName, String sopClassUID, String sopInstanceUID, String transferSyntaxUID) {
			this.fileName = fileName;
			this.sopClassUID = sopClassUID;
			this.sopInstanceUID = sopInstanceUID;
			this.transferSyntaxUID = transferSyntaxUID;
		}

		public String getFileName() {
			return fileName;
		}

		public String getSOPClassUID() {
			return sopClassUID;
		}

		public String getSOPInstanceUID() {
			return sopInstanceUID;
		}

		public String getTransferSyntaxUID() {
			return transferSyntaxUID;
		}
	}

	/** Adds a file after reading its meta information, which it must have. */
	public DicomFile add(String fileName) throws IOException, DicomException {
		try (DicomInputStream din = new DicomInputStream(new FileInputStream(fileName))) {
			AttributeList meta = new AttributeList();
			meta.readOnlyMetaInformationHeader(din);
			String sopClass = Attribute.getSingleStringValueOrNull(meta, TagFromName.MediaStorageSOPClassUID);
			String sopInstance = Attribute.getSingleStringValueOrNull(meta, TagFromName.MediaStorageSOPInstanceUID);
			String ts = Attribute.getSingleStringValueOrNull(meta, TagFromName.TransferSyntaxUID);
			if (sopClass == null || sopInstance == null || ts == null) {
				throw new DicomException("No meta information in " + fileName);
			}
			DicomFile f = new DicomFile(fileName, sopClass, sopInstance, ts);
			add(f);
			return f;
		}
	}
}
