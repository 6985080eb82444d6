/*
 * Declares a check of a token against required permission codes, and a user-name lookup from a
 * token.
 */
package ralradex.tools;

public interface IPermissionManager {

	void validatePermission(String token, PermissionValidationType validationType,
			int... requiredPermission)
					throws TokenValidationException, PermissionValidationException,
			PermissionException;

	String getUserName(String token) throws PermissionException;
}
