/*
 * The standalone viewer application: besides IRxApplication it opens DICOM and cloud files from
 * disk, and creates the patients and images it opens in its local store.
 */
package belsatec.imodule;

import sellemex.types.CImage;

import solmetra.types.CPatient;

public interface IRxViewer {

	/** Asks for a DICOMDIR file and opens it. */
	void showOpenDicomDirDialog();

	/** Asks for DICOM files or a folder of them and opens them. */
	void showOpenDcmDialog();

	/** Asks for a zip package downloaded from the cloud service and opens it. */
	void showOpenCloudZipDialog();

	/**
	 * Inserts a patient with the name, id, birth date and gender of pat (an empty one when pat is null).
	 * @return the inserted patient, or null on failure
	 */
	CPatient createPatient(CPatient pat);

	/**
	 * Inserts the image for the patient.
	 * @return id of the inserted image
	 */
	int insertImage(CImage cimage, CPatient cpatient);
}
