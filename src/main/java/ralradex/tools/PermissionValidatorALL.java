/*
 * Accepts a token whose permission claim contains the value 1, whatever permissions were
 * requested. PermissionManager appends it after the AND or OR validator, so such a token passes
 * every AND or OR check.
 */
package ralradex.tools;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;
import java.util.Map;

/**
 * PermissionValidatorAll class.
 */
public class PermissionValidatorALL implements IPermissionValidator {
    private static final String PERMISSION_CLAIM = "Permissions";

    /**
     * Validate permission.
     * @param jwt Decoded JWT token.
     * @param permissions Permission list array.
     * @return Returns true if the token's permissions contain permission 1 (access to all); otherwise false.
     */
    @Override
    public boolean validatePermissions(DecodedJWT jwt,int... permissions) {
        Map<String, Claim> claims = jwt.getClaims();
        // A token without the claim is rejected here; the requested values are never looked at.
        if (claims.get(PERMISSION_CLAIM) != null) {
            List<Integer> permissionFromClaim = claims.get(PERMISSION_CLAIM).asList(Integer.class);
            if (permissionFromClaim.contains(1)) {
                return true;
            }
        }
        return false;
    }
}
