/*
 * Accepts a token only when its permission claim contains every requested value. A missing claim
 * or an empty claim list always rejects.
 */
package ralradex.tools;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;
import java.util.Map;

/**
 * PermissionValidatorAND class.
 */
public class PermissionValidatorAND implements IPermissionValidator {
    private static final String PERMISSION_CLAIM = "Permissions";

    /**
     * Validate permission.
     * @param jwt Decoded JWT token.
     * @param permissions Permission list array.
     * @return Return true if all permissions are matched with given permissions; otherwise false.
     */
    @Override
    public boolean validatePermissions(DecodedJWT jwt,int... permissions) {
        boolean havePermission = true;
        Map<String, Claim> claims = jwt.getClaims();
        if (claims != null && claims.get(PERMISSION_CLAIM) != null) {
            List<Integer> permissionFromClaim = claims.get(PERMISSION_CLAIM).asList(Integer.class);
            // With a non-empty claim and no requested values, the loop does not run and the result
            // is true.
            if (!permissionFromClaim.isEmpty()) {
                for (int permission : permissions) {
                    // No early exit: one missing value makes the result false for good. Claim [2,
                    // 5] with request (2, 5) gives true, and request (2, 7) gives false.
                    if (!permissionFromClaim.contains(permission)) {
                        havePermission = false;
                    }
                }
            } else {
                havePermission = false;
            }
        } else {
            havePermission = false;
        }
        return havePermission;
    }
}
