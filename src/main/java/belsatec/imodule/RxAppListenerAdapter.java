/*
 * Empty implementation of IRxAppListener, so that a listener only overrides the events it needs.
 */
package belsatec.imodule;

import belsatec.localunit.LocalUnit;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class RxAppListenerAdapter implements IRxAppListener {

	@Override
	public void patientChanged(CPatient patient) {
	}

	@Override
	public void userChanged(CUser currentUser) {
	}

	@Override
	public void dentalUnitConnected(LocalUnit theUnit) {
	}

	@Override
	public void moduleChanged(String moduleName) {
	}
}
