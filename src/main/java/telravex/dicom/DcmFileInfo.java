/*
 * One DICOM file offered in the viewer's DICOM import dialog: its path and the patient and image
 * information read from its header, without the pixel data.
 */
package telravex.dicom;

import java.io.File;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;

import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;

public class DcmFileInfo
{
	private final File m_File;
	private final CPatient m_CPatient;
	private final ImageInfo m_ImageInfo;

	private DcmFileInfo(File file, CPatient cpatient, ImageInfo imageInfo) {
		m_File = file;
		m_CPatient = cpatient;
		m_ImageInfo = imageInfo;
	}

	/**
	 * Reads the header of the file.
	 * @return the info, or null when the file holds no DICOM image
	 */
	public static DcmFileInfo read(File file) {
		try {
			DcmImage header = new DcmImage(true);
			header.loadFile(file);
			if (header.getCDImage() == null)
				return null;
			CPatient cpatient = StorageMsgIn.patientFromAttribList(header.getAttributeList());
			return new DcmFileInfo(file, cpatient, header.getCDImage().getImageInfo());
		} catch (Exception e) {
			RxLogWriter.LOG.debug("DcmFileInfo: cannot read " + file.getAbsolutePath() + ": " + e);
			return null;
		}
	}

	public File getFile() {
		return m_File;
	}

	public CPatient getCPatient() {
		return m_CPatient;
	}

	public ImageInfo getImageInfo() {
		return m_ImageInfo;
	}

	/**
	 * @return true for a 3D volume
	 */
	public boolean is3D() {
		return m_ImageInfo.getImageType() == 5 && m_ImageInfo.getImageSubType() == 1;
	}
}
