/*
 * Accepts a token whose permission claim contains at least one requested value. Claim [2, 5] with
 * request (7, 5) gives true, and with no requested values the result is always false.
 */
package ralradex.tools;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;
import java.util.Map;

/**
 * PermissionValidatorOR class.
 */
public class PermissionValidatorOR implements IPermissionValidator {

	private static final String PERMISSION_CLAIM = "Permissions";

	/**
	 * OR permission validation.
	 * @param jwt Decoded JWT token.
	 * @param permissions Permission Position.
	 * @return Return true if at least single permission is matched in all given permissions; otherwise false.
	 */
	@Override
	public boolean validatePermissions(DecodedJWT jwt,int... permissions) {
		Map<String, Claim> claims = jwt.getClaims();
		// A token without the claim is rejected even if its requested list is empty.
		if (claims.get(PERMISSION_CLAIM) != null) {
			List<Integer> permissionFromClaim = claims.get(PERMISSION_CLAIM).asList(Integer.class);
			for (int permission : permissions) {
				if (permissionFromClaim.contains(permission)) {
					return true;
				}
			}
		}
		return false;
	}
}
