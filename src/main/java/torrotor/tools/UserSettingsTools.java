/*
 * Per-user settings of the 3D module, kept as attributes of the current user's person record
 * (e.g. whether a disclaimer was accepted): read from the user in memory, written to the server.
 */
package torrotor.tools;

import belsatec.imodule.IRxApplication;
import solmetra.melmetra.PersonAttrib;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import ralradex.tools.RxLogWriter;

public class UserSettingsTools {

	private UserSettingsTools() {
	}

	/** @return true when the current user's attribute attribType is set to a non-zero value */
	public static boolean getBooleanSetting(int attribType, IRxApplication app) {
		CUser user = (app != null) ? app.getCurrentUser() : null;
		if (user == null || user.getCPerson() == null) {
			return false;
		}
		return user.getCPerson().getAttribInt(attribType, 0) != 0;
	}

	/** Sets the user's attribute attribType to value, in memory and on the server. */
	public static void setCUserAttribValue(int attribType, int value, CUser user, IRxApplication app) {
		if (user == null || user.getCPerson() == null) {
			return;
		}
		CPerson person = user.getCPerson();
		PersonAttrib old = person.getAttrib(attribType);
		PersonAttrib attrib = (old != null) ? new PersonAttrib(old) : new PersonAttrib();
		attrib.setPersonID(person.getPersonID());
		attrib.setAttribType(attribType);
		attrib.setIntValue(value);
		try {
			if (app != null && app.getResourceProxy() != null) {
				if (old != null) {
					app.getResourceProxy().updatePersonAttrib(old, attrib, user.getUserToken());
				} else {
					attrib = app.getResourceProxy().insertPersonAttrib(attrib, user.getUserToken());
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("UserSettingsTools: could not store user setting " + attribType, e);
		}
		person.setAttrib(attribType, value);
	}
}
