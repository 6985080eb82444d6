/*
 * Service of the Files module (the image list of the current patient), looked up through the
 * application's service registry.
 */
package solmetra.iclient;

import solmetra.types.CPatient;

public interface IFiles {

	/** Shows the images of the given patient. */
	void setPatient(CPatient cpatient);

	/** Called after a patient was selected in the patient module. */
	void patientSelected();

	/** Reloads the image list of the current patient. */
	void updateImageList();
}
