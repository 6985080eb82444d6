/*
 * Grants every permission check without looking at the token, and reports an empty user name for
 * any token.
 */
package ralradex.tools;

public class RxLaxPermissionManager implements IPermissionManager {

	@Override
	public void validatePermission(String token, PermissionValidationType type, int... permissions)
			throws TokenValidationException, PermissionValidationException, PermissionException {
		// accepts everything; no validation is done
	}

	@Override
	public String getUserName(String token) throws PermissionException {
		return "";
	}

}
