/*
 * Accepts every token. Through PermissionManager it is reached only after validateToken has
 * succeeded, so the token check is the only check made.
 */
package ralradex.tools;

import com.auth0.jwt.interfaces.DecodedJWT;

/**
 * PermissionValidatorONLYToken class.
 */
public class PermissionValidatorONLYToken implements IPermissionValidator {
    /**
     * Validate permission.
     * @param jwt Decoded JWT token.
     * @param permissions Permission list array.
     * @return Return true.
     */
    @Override
    public boolean validatePermissions(DecodedJWT jwt,int... permissions) {
            // The arguments are not read; a null token would still return true if called directly.
            return true;
    }
}
