/*
 * Declares a yes-or-no check of a decoded JWT against permission codes.
 */
package ralradex.tools;

import com.auth0.jwt.interfaces.DecodedJWT;

public interface IPermissionValidator {
	boolean validatePermissions(DecodedJWT token, int... requiredPermissions);
}
