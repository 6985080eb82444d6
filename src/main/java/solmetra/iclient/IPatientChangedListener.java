/*
 * Is told when the selected patient changes.
 */
package solmetra.iclient;

import solmetra.types.CPatient;

public interface IPatientChangedListener {

	/** The new patient, or null when no patient is selected. */
	void patientChanged(CPatient cpatient);
}
