/*
 * Listener for changes in the hosting application: the active patient, the logged-in user, the
 * connected dental unit and the selected module. Registered with IRxApplication.addAppListener.
 */
package belsatec.imodule;

import belsatec.localunit.LocalUnit;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public interface IRxAppListener {

	/** The active patient changed; patient is null when the patient was closed. */
	void patientChanged(CPatient patient);

	/** The logged-in user changed; currentUser is null after logout. */
	void userChanged(CUser currentUser);

	/** A dental unit was connected to this workstation. */
	void dentalUnitConnected(LocalUnit theUnit);

	/** The selected module changed to the one with the given name. */
	void moduleChanged(String moduleName);
}
