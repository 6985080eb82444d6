/*
 * Service of the patient module: other modules use it to refresh the patient and image lists, to
 * store changed patient data and to switch to the patient module.
 */
package solmetra.iclient;

import solmetra.types.CPatient;

public interface IPatientModule {

	/** Stores changed data of the patient; true on success. */
	boolean updatePatient(CPatient patient);

	void refreshPatientList();

	/** Reloads the images of the current patient. */
	void refreshImageList();

	/** Makes the patient module the selected module. */
	void activatePatientModule();

	/** The patient panel of the Swing user interface, or null. */
	Object getPatientPanel();

	/** The JavaFX patient panel, or null. */
	Object getPatientPanelFx();

	/** The element selected in the patient list. */
	Object getSelectedPatientListElement();
}
