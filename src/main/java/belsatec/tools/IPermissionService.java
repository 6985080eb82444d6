/*
 * Permission checks made before guarded actions, either silently or with a fallback authentication
 * dialog that can yield a different authorized user. Each default method maps one action to a
 * single permission ID passed to checkAnyPermissionWithAuthDlg2. Implementers therefore supply
 * only the abstract checks, and the action shortcuts follow from them.
 */
package belsatec.tools;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Custom Permission dialog service that helps performing actions that require custom premissions
 * 
 * 
 */
public interface IPermissionService
{
	public boolean checkPermission(int... permission);
	
	public boolean checkPermission(CUser user, int... permission);
	
	/**
	 * Checks if the given permissions are available, if not, shows authentication dialog
	 * 
	 * @param permissions
	 *            Permission ids
	 * @return True if the user has the permissions, otherwise false
	 */
	public boolean checkAllPermissionWithAuthDlg(final int... permissions);
	
	/**
	 * Checks if any of given permissions are available, if not, shows authentication dialog
	 * 
	 * @param permissions
	 *            Permission ids
	 * @return The current or authenticated user if it has some of the permissions, otherwise null
	 */
	public CUser checkAnyPermissionWithAuthDlg(final int... permissions);

	/**
	 * Checks if any of given permissions are available, if not, shows authentication dialog
	 * 
	 * @param permissions
	 *            Permission ids
	 * @return The current or authenticated user if it has some of the permissions, otherwise null
	 */ 
	public CUser checkAnyPermissionWithAuthDlg2(final int... permissions);

	/**
	 * Checks if given patient requires RFID authentication for x-ray image capturing
	 * and if so shows authenticationDialog if current user has not required permissions
	 * @param patient Patient currently active
	 * @return True, if current or authenticated from dialog user has required permissions, otherwise false
	 */
	public boolean checkPermissionsToCaptureXRayImagesWithAuthDlg(final CPatient patient);
	
	public boolean refreshToken(CUser currentUser);

	/**
	 * Returns the current or dialog-authenticated user holding permission 75, or null. Callers
	 * should act as the returned user, which need not be the logged-in one; the shortcuts below
	 * follow the same pattern with their own IDs.
	 */
	default public CUser authorizedForDelete() {
		return checkAnyPermissionWithAuthDlg2(75);
	}
	
	default public CUser authorizedForExport() {
		return checkAnyPermissionWithAuthDlg2(73);
	}

	default public CUser authorizedForImport() {
		return checkAnyPermissionWithAuthDlg2(72);
	}

	default public CUser authorizedForPrinting() {
		return checkAnyPermissionWithAuthDlg2(63);
	}

	default public CUser authorizedForTWAIN() {
		return checkAnyPermissionWithAuthDlg2(80);
	}

	
}
