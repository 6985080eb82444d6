/*
 * Checks a user's permissions by passing the token stored on the CUser to a PermissionManager.
 * When the current user lacks a permission, it opens a LoginDialog so another user can approve,
 * and then checks that user's token as well. A static table keyed by permission code supplies the
 * approval dialog title and the failure message and title; codes without an entry fall back to
 * generic strings. Every check starts in getToken, which turns a missing user or token into a
 * logged null, and failed approvals end in showFailureDialog. refreshToken renews a user's token
 * before it expires and, when the password setting allows it, falls back to requesting a fresh
 * one.
 */
package vallanix.tools;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.awt.Frame;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;

import ralradex.res.RxText;
import ralradex.tools.ClientTokenValidator;
import ralradex.tools.IPermissionManager;
import ralradex.tools.PermissionException;
import ralradex.tools.PermissionManager;
import ralradex.tools.PermissionValidationException;
import ralradex.tools.PermissionValidationType;
import ralradex.tools.RxLogWriter;
import ralradex.tools.TokenValidationException;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Provides convenience methods for checking permissions.
 */
public class PermissionToolsJWT implements IPermissionService {

	/**
	 * Source of the current user, the main frame and the resource proxy; the current user is read
	 * again on every check rather than cached.
	 */
	private IRxApplication m_app;
	private IPermissionManager m_permissionManager;

	/**
	 * Maps a permission code to the title and message for the approval
	 * dialog and the strings for the failure notification.
	 */
	private static HashMap<Integer, PermissionStrings> permissionStrings =
		new HashMap<Integer, PermissionStrings>();

	static {
		// The map field is declared above this block, so it already exists when these entries run;
		// moving the block above the field would throw a NullPointerException. A repeated code
		// would replace the earlier entry. Null arguments mean the default string is used in
		// getAuthorizerUsingAuthDialog and showFailureDialog.
		PermissionStrings.addPermissionMsg(
			57, null, null,
			ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS);
		PermissionStrings.addPermissionMsg(
			80, ResImg.L_APPROVAL_FOR_TWAIN,
			ResImg.L_TWAIN_SETTINGS,
			ResImg.M_NO_APPROVAL_FOR_TWAIN);
		PermissionStrings.addPermissionMsg(
			71, null, null,
			ResImg.M_NO_APPROVAL_FOR_XRAY);
		PermissionStrings.addPermissionMsg(
			75, ResImg.L_APPROVAL_FOR_DELETE_IMAGE,
			RxText.L_DELETE, ResImg.M_NO_APPROVAL_FOR_DELETE);
		PermissionStrings.addPermissionMsg(
			78, ResImg.L_APPROVAL_FOR_DELETE_STUDY,
			RxText.L_DELETE, ResImg.M_NO_APPROVAL_FOR_DELETE_STUDY);
		PermissionStrings.addPermissionMsg(
			73, ResImg.L_APPROVAL_FOR_EXPORT,
			ResImg.L_EXPORT, ResImg.M_NO_APPROVAL_FOR_EXPORT);
		PermissionStrings.addPermissionMsg(
			72, ResImg.L_APPROVAL_FOR_IMPORT,
			ResImg.L_IMPORT, ResImg.M_NO_APPROVAL_FOR_IMPORT);
		PermissionStrings.addPermissionMsg(
			77, ResImg.L_APPROVAL_FOR_INACTIVATE_IMAGE,
			RxText.L_INACTIVATE, ResImg.M_NO_APPROVAL_FOR_INACTIVATE);
		PermissionStrings.addPermissionMsg(
			76, ResImg.L_APPROVAL_FOR_MOVE_IMAGE, 
			ResImg.L_MOVE_IMAGE, ResImg.M_NO_APPROVAL_FOR_MOVE);
		// This entry has an approval title and a failure message but no failure title, so its
		// failure dialog keeps the default error title.
		PermissionStrings.addPermissionMsg(
			63, ResImg.L_APPROVAL_FOR_PRINTING, null,
			ResImg.M_NO_APPROVAL_FOR_PRINTING);
	}

	/**
	 * Each instance builds its own PermissionManager, and every token check below goes through it.
	 */
	public PermissionToolsJWT(IRxApplication app) {
		m_app = app;
		m_permissionManager = new PermissionManager(new ClientTokenValidator());
	}

	/**
	 * Same as {@link #checkPermission(CUser, int[])}, except that
	 * the current user is used automatically.
	 * 
	 * @param permissionCodes	a list of permissions to check
	 * @return	true if the user has at least one of the permissions
	 */
	@Override
	public boolean checkPermission(int... permissionCodes) {
		return checkPermission(m_app.getCurrentUser(), permissionCodes);
	}

	/**
	 * Checks whether the provided user has at least one of the permissions
	 * in the given list by validating the user's JWT token.
	 * 
	 * @param user	the user who tries an operation which needs permission
	 * @param permissionCodes	a list of permissions to check
	 * @return	true if the user has at least one of the permissions
	 * @see IPermissionManager
	 */
	@Override
	public boolean checkPermission(CUser user, int... permissionCodes) {
		try {
			// OR means one matching code is enough; for example, codes {73, 72} pass if the token
			// holds either one. Any PermissionException is logged and becomes false, and no dialog
			// is shown.
			m_permissionManager.validatePermission(getToken(user), PermissionValidationType.OR, permissionCodes);
			return true;
		} catch (PermissionException e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
	}
	
	/**
	 * This method checks if the given user has the permission to create
	 * x-ray images for the given patient.
	 * @param cuser the user to check
	 * @param cpatient the patient, may be <code>null</code>
	 * @return <code>true</code> if the user has permission 
	 * 		   <code>false</code> if not
	 * @see #checkPermissionsToCaptureXRayImagesWithAuthDlg(CPatient)
	 */
	boolean canCaptureXrayImagesWOAuthorization(CUser cuser, CPatient cpatient) {
		String token = getToken(cuser);
		if (token == null) {
			return false;
		}
		
		boolean bVirtualPatient = false;
		
		if (cpatient != null) {
			// An absent attribute defaults to -1, so a patient without it is treated as not
			// virtual.
			bVirtualPatient = cpatient.getAttribInt(5, -1) == 2;
		}
		// Only slot 1 depends on the patient type; the OR check passes when the token holds any
		// code in the array.
		int[] permissions = new int[2];
		permissions[0] = 74;
		if (bVirtualPatient) {
		    //virtual patient so also accept the permission for adding images to a virtual patient
		    permissions[1] = 79;
		}
		try {
			m_permissionManager.validatePermission(token, PermissionValidationType.OR, permissions);
			return true;
		} catch (PermissionException e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
	}
	
	/**
	 * This method checks if the currently logged in user or the authorizing 
	 * user has the permission to create x-ray images.
	 *  
	 * @param cPatient the patient for which x-ray images should be added
	 * 					 The type of patient for which i.e. if the 
	 * 					 real patient or virtual patient.
	 * @return <code>true</code> if one of the users has permission 
	 * 		   <code>false</code> if not
	 * @see #canCaptureXrayImagesWOAuthorization(CUser, CPatient)
	 * @see #checkAllPermissionWithAuthDlg(int[])
	 */
	@Override
	public boolean checkPermissionsToCaptureXRayImagesWithAuthDlg(CPatient cPatient) {
		CUser cuser = m_app.getCurrentUser();
		String token = getToken(cuser);
		if (token == null) {
			return false;
		}
				
		try {
			// The current user must hold 71 directly; if not, the exception skips the approval
			// dialog entirely and goes straight to the failure notification.
			m_permissionManager.validatePermission(token, PermissionValidationType.OR, 
					71);
			// A user holding 71 still needs 74, or 79 for a virtual patient; otherwise another
			// user is asked to approve.
			if (canCaptureXrayImagesWOAuthorization(cuser, cPatient)) {
				return true;
			} else {
				// The dialog uses the strings registered for 71, but below only the authorizer's
				// 74 or 79 is checked, not 71.
				cuser = getAuthorizerUsingAuthDialog(71);
		        if (cuser == null) {
		            // A cancelled or failed approval returns here without showing the failure
		            // notification.
		            return false;
		        }
		        
		        boolean success = canCaptureXrayImagesWOAuthorization(cuser, cPatient);
		        if (success) {
		        	return true;
		        }
			}

		} catch (TokenValidationException e) {
			RxLogWriter.LOG.catching(e);
		} catch (PermissionValidationException e) {
			RxLogWriter.LOG.catching(e);
		} catch (PermissionException e) {
			RxLogWriter.LOG.catching(e);
		}
		
		// Reached when a validation throws or when the authorizer lacks the capture permissions.
		showFailureDialog(71);
		return false; 
	}

	/**
	 * Shared null guard: it logs and returns null for a missing user or token, so callers return
	 * false or null without reaching the permission manager.
	 */
	private String getToken(CUser cuser) {
		if (cuser == null) {
			RxLogWriter.LOG.info("PermissionTools: User is null");
			return null;
		}
		
		String token = cuser.getUserToken();
		if (token == null) {
			RxLogWriter.LOG.info("PermissionTools: Token is null");
			return null;
		}
		return token;
	}

	/**
	 * Checks whether the current user has ALL permissions in the given list.
	 * <p>
	 * If the user has the permissions, <code>true</code> is
	 * returned. Otherwise, for each missing permission a dialog is shown that
	 * asks another user to authorize the operation.
	 * </p><p>
	 * A second check ensures that the authorizing user has the required permission
	 * before it is allowed to perform the operation. If not enough permissions
	 * are available, an error notification is shown automatically.
	 * </p>
	 * @param permissionCodes	the permission codes to check
	 * @return <code>true</code> if the current user or the authorizing users
	 * 			have all permissions, <code>false</code> otherwise
	 * @see IPermissionManager
	 * @see PermissionValidationException
	 */
	@Override
	public boolean checkAllPermissionWithAuthDlg(int... permissionCodes) {
		CUser cuser = m_app.getCurrentUser();
		String token = getToken(cuser);
		if (token == null) {
			return false;
		}
		try {
			// AND requires every listed code. A PermissionValidationException carries the missing
			// codes, which getApproval uses; token and other permission errors just return false.
			m_permissionManager.validatePermission(token, PermissionValidationType.AND, permissionCodes);
			return true;
		} catch (TokenValidationException e) {
			RxLogWriter.LOG.catching(e);
		} catch (PermissionValidationException e) {
			RxLogWriter.LOG.catching(e);
			return getApproval(e);
		} catch (PermissionException e) {
			RxLogWriter.LOG.catching(e);
		}
		return false;
	}


	/**
	 * Asks for one approval per missing code, in order. For example, missing 73 and 75 gives an
	 * export approval dialog and then a delete approval dialog, which different users may answer.
	 * The first authorizer who lacks their code stops the loop with that code's failure message,
	 * while a cancelled dialog returns false with no message.
	 */
	private boolean getApproval(PermissionValidationException e) {
		for (int missingPermission : e.getMissingPermissions()) {
			CUser authorizer = getAuthorizerUsingAuthDialog(missingPermission);
			String token = getToken(authorizer);
			if (token == null) {
				return false;
			}
			try {
				m_permissionManager.validatePermission(token, PermissionValidationType.AND, missingPermission);
			} catch (PermissionException e1) {
				RxLogWriter.LOG.catching(e1);
				showFailureDialog(missingPermission);
				return false;
			}
		}
		return true;
	}

	/**
	 * Same as {@link #checkAnyPermissionWithAuthDlg2(int...)}.
	 *  
	 * @param permissionCodes	the permission codes to check
	 * @return the user with the permission to perform the operation,
	 * 			or <code>null</code> if no user has the required permissions.
	 * @see #checkAnyPermissionWithAuthDlg2(int...)
	 */
	@Override
	public CUser checkAnyPermissionWithAuthDlg(int... permissionCodes) {
		// Pure delegate, so both names behave the same.
		return checkAnyPermissionWithAuthDlg2(permissionCodes);
	}
	
	/**
	 * Checks whether the current user has ANY of the specified permission.
	 * <p>
	 * If the user has one of the permissions, the current user is
	 * returned. Otherwise, a dialog is shown that asks another user
	 * to authorize the operation.
	 * </p><p>
	 * A second check ensures that the authorizing user has one of the required
	 * permissions before it is allowed to perform the operation. If not enough
	 * permissions are available, an error notification is shown automatically.
	 * </p>
	 * @param permissionCodes	the permission codes to check
	 * @return the user with the permission to perform the operation (either 
	 * 		the current user, or the authorizing user),
	 * 		or <code>null</code> if no user has the required permissions.
	 * @see IPermissionManager
	 * @see PermissionValidationException
	 */
	@Override
	public CUser checkAnyPermissionWithAuthDlg2(int... permissionCodes) {
		CUser cuser = m_app.getCurrentUser();
		String token = getToken(cuser);
		if (token == null) {
			return null;
		}
		try {
			m_permissionManager.validatePermission(token, PermissionValidationType.OR, permissionCodes);
			// Returning the user, not a flag, tells the caller whose permission covers the
			// operation.
			return cuser;
		} catch (TokenValidationException e) {
			RxLogWriter.LOG.catching(e);
		} catch (PermissionValidationException e) {
			RxLogWriter.LOG.catching(e);
			// Only a permission failure leads to the approval dialog; a token error goes straight
			// to the failure notification.
			cuser = getAuthorizedUser(permissionCodes);
			if (cuser != null) {
				return cuser;
			}
		} catch (PermissionException e) {
			RxLogWriter.LOG.catching(e);
		}
		
		// Uses the first code's strings, so permissionCodes must hold at least one code. Unlike
		// the x-ray check, this message is also shown after a cancelled approval dialog.
		showFailureDialog(permissionCodes[0]);
		return null;
	}

	/**
	 * Requests authorization once for any of the permissions listed.
	 */
	private CUser getAuthorizedUser(int... permissionCodes) {
		// One dialog, titled after the first code, covers the whole list, and the authorizer
		// passes by holding any of the codes; for example, {73, 72} shows the export approval
		// title and passes with 72 alone.
		CUser cuser = getAuthorizerUsingAuthDialog(permissionCodes[0]);
		String token = getToken(cuser);
		if (token == null) {
			return null;
		}
		
		try {
			m_permissionManager.validatePermission(token, PermissionValidationType.OR, permissionCodes);
			return cuser;
		} catch (TokenValidationException e) {
			RxLogWriter.LOG.catching(e);
		} catch (PermissionValidationException e) {
			RxLogWriter.LOG.catching(e);
		} catch (PermissionException e) {
			RxLogWriter.LOG.catching(e);
		}
		return null;
	}

	/**
	 * Shows the approval dialog to authorize an operation which requires
	 * a certain permission.
	 * @param permissionCode	the permission required for the operation
	 * @return	the user who authorized the operation, or
	 * <code>null</code> if the approval failed.
	 */
	public CUser getAuthorizerUsingAuthDialog(int permissionCode) {
		// Both settings are read on every call, so a changed setting applies to the next dialog.
		// Setting 7 reading 0 sets pwdRequired and setting 12 above 0 sets swipeRequired, and both
		// are passed to LoginDialog.
		boolean pwdRequired = RxSettings.getGN(7, 0) == 0;
		boolean swipeRequired = RxSettings.getGN(12, 0) > 0;

		// Only the title can be replaced per code; the error text is always T_ERR_APPROVAL. Code
		// 57 registers no title, so it keeps L_APPROVAL_FOR_ACTION.
		String dlgTitle = ResImg.L_APPROVAL_FOR_ACTION;
		String dlgError = RxText.T_ERR_APPROVAL;
		
		PermissionStrings pm = permissionStrings.get(permissionCode);
		if (pm != null) {
			dlgTitle = pm.dlgTitle != null ? pm.dlgTitle : dlgTitle;
		}
		
		Frame frame = m_app.getMainFrame();
		IResourceProxy rp = m_app.getResourceProxy();
		
		final LoginDialog approveDlg = new LoginDialog(frame, rp, true, 
				pwdRequired, dlgTitle, dlgError, true, swipeRequired);	
		approveDlg.setLocationRelativeTo(frame);
		
		return approveDlg.getApproval(frame);
	}

	/**
	 * Default strings for the three-argument form; a per-code entry overrides them field by field.
	 */
	void showFailureDialog(int permissionCode) {
		String failureTitle = RxText.E_ERROR;
		String failureMsg = ResImg.M_NO_APPROVAL;
		
		showFailureDialog(permissionCode, failureMsg, failureTitle);
	}

	void showFailureDialog(int permissionCode, String message, String title) {
		
		String failureTitle = title;
		String failureMsg = message;
		
		// Each field falls back on its own. Code 57 registers only a message, so it shows
		// M_NO_APPROVAL_FOR_ADDING_PATIENTS under the default E_ERROR title, while a code with no
		// entry shows M_NO_APPROVAL.
		PermissionStrings pm = permissionStrings.get(permissionCode);
		if (pm != null) {
			failureTitle = pm.failureTitle != null ? pm.failureTitle : failureTitle;
			failureMsg = pm.failureMsg != null ? pm.failureMsg : failureMsg;
		}

		JOptionPane.showMessageDialog(m_app.getMainFrame(), failureMsg, failureTitle,
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Stores the strings which are to be displayed with
	 * the login dialog or the error notification when
	 * a specific action fails due to permission errors.
	 */
	private static class PermissionStrings {
		
		/*
		 * dialog title for login dialog
		 */
		String dlgTitle;

		/*
		 * Dialog title for error message dialog
		 */
		String failureTitle;

		/*
		 * Dialog message for error message dialog 
		 */
		String failureMsg;
		
		/**
		 * Static so that the static initializer can fill the table before any instance exists.
		 */
		private static void addPermissionMsg(int permissionCode, String dlgTitle, String failureTitle,
				String failureMsg) {
			PermissionStrings pm = new PermissionStrings();
			pm.dlgTitle = dlgTitle;
			pm.failureTitle = failureTitle;
			pm.failureMsg = failureMsg;
			permissionStrings.put(permissionCode, pm);
		}
		
	}
	
	@Override
	public boolean refreshToken(CUser user) {
		boolean refreshed = false;
		// Refresh window in minutes, 60 when the setting is absent.
		long validForMinutes = RxSettings.getGN(27, 60);
		// JWT.decode only parses the token, without verifying its signature, to read the expiry
		// claim.
		DecodedJWT jwt = JWT.decode(user.getUserToken());
		
		// With 60 minutes, a token that expires in 30 minutes falls before now plus 60 and is
		// refreshed, while one that expires in 90 minutes is left for a later call.
		LocalDateTime expByDate = LocalDateTime.now().plusMinutes(validForMinutes);
		LocalDateTime expDate = LocalDateTime.ofInstant(jwt.getExpiresAt().toInstant(), ZoneId.systemDefault());
		// The same setting as in the approval dialog; a non-zero value means no password is
		// needed, which allows requesting a new token below.
		boolean pwdRequired = RxSettings.getGN(7, 0) == 0;
		
		if (expDate.isBefore(expByDate)) {
			
			// try to refresh the current user token
			try {
				// The token is replaced only after refreshUserToken returns; a failure leaves the
				// old token in place and falls through.
				user.setUserToken(m_app.getResourceProxy().refreshUserToken(user.getUserToken()));
				refreshed = true;
				RxLogWriter.LOG.debug("Token refresh successful");
			}
			catch (PermissionException e) {
				RxLogWriter.LOG.error("Token refresh failed trying to get a new one", e);
			} 
			catch (Exception e) {
				RxLogWriter.LOG.error("Token refresh failed", e);
			}

			// if refreshing failed and no password is required, generate a completely new token
			if (!refreshed && !pwdRequired) {
				try {
					// Requests a new token by username alone, passing null for the other two
					// arguments.
					user.setUserToken(m_app.getResourceProxy().getUserToken(user.getUser().getUsername(), null, null));
					refreshed = true;
					RxLogWriter.LOG.debug("Token regenerate successful");
				} catch (Exception e) {
					RxLogWriter.LOG.error("Token regenerate failed", e);
				}
			}
			else if (!refreshed) {
				// When a password is required, the old token stays and false is returned.
				RxLogWriter.LOG.error("Token can not be regenerated. Log in with credentials.");
			}
		}
		else {
			RxLogWriter.LOG.debug("Permission token expires after next timeout. Refreshing later.");
		}
		// True only when a new token was stored; it is also false when no refresh was needed yet.
		return refreshed;
	}
}
