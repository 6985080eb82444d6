/*
 * Checks a JWT through the injected ITokenValidator and then tests its permission claim with
 * validators chosen by PermissionValidationType. For AND and OR, the matching validator is
 * followed by PermissionValidatorALL, and the first one that returns true accepts the token;
 * ONLY_TOKEN uses a single validator that always accepts. On rejection it builds a
 * PermissionValidationException that lists which requested permissions the claim lacks. Library
 * failures are turned into TokenValidationException or PermissionException.
 */
package ralradex.tools;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ralradex.res.RxText;

/**
 * PermissionManager class.
 */
public class PermissionManager implements IPermissionManager {
    /**
     * Does the signature and claim checks; both public methods call it first and use its decoded
     * token.
     */
    private ITokenValidator tokenValidator;
    /**
     * Claim name shared with the validator classes; the claim holds a list of integers.
     */
    private static final String PERMISSION_CLAIM = "Permissions";

    /**
     * Instantiates a new PermissionManager instance.
     * @param tokenValidator Token validator to validate the token.
     */
    public PermissionManager(ITokenValidator tokenValidator) {
        this.tokenValidator = tokenValidator;
    }

    /**
     * Validate token permissions
     * @param token Authorization token.
     * @param type Permission validation type.
     *             <ul>
     *             <li>{@code PermissionValidationType.AND}</li>
     *             <li>{@code PermissionValidationType.OR}</li>
     *             <li>{@code PermissionValidationType.ONLY_TOKEN}Validates token and skips validation of permissions.</li>
     *             </ul>
     * @param permissions Permissions to validate.
     * @throws TokenValidationException Throws if token validation fails.
     * @throws PermissionValidationException Throws if permission validation fails.
     * @throws PermissionException Throws if permission validation fails.
     */
    @Override
    public void validatePermission(String token, PermissionValidationType type, int... permissions) throws TokenValidationException, PermissionValidationException, PermissionException {
        try {
            DecodedJWT jwt = tokenValidator.validateToken(token);
            // Type AND gives [AND, ALL]: a claim [1] passes any request through the second
            // validator, and a claim [2] with request (2, 3) fails both.
            ArrayList<IPermissionValidator> permissionValidators = getPermissionValidator(type);
            boolean isValid = false;
            PermissionValidationException ex;
            // isValid keeps the last result, and the loop stops at the first true one.
            for (IPermissionValidator permissionValidator : permissionValidators) {
                isValid = permissionValidator.validatePermissions(jwt, permissions);
                if (isValid) {
                    break;
                }
            }
            if (!isValid) {
                ex = new PermissionValidationException(RxText.M_USER_DOES_NOT_HAVE_PERMISSIONS);
                // The missing list is built from the claim alone, so when ALL has also failed it
                // lists the requested values that the claim lacks.
                ex.setMissingPermissions(fetchMissingPermissions(jwt, permissions));
                ex.setTitle(RxText.M_NOT_AUTHORIZED);
                throw ex;
            }
        } catch (JWTVerificationException ex) {
            throw new TokenValidationException(RxText.M_INVALID_JWT, ex.getCause());
        } catch (NullPointerException | IllegalArgumentException ex) {
            throw new PermissionException(RxText.M_INVALID_JWT_ARGUMENTS, ex.getCause());
        }
    }

    /**
     * Get current user name from token.
     * @param token Authorization token.
     * @return User name.
     * @throws PermissionException Throws if Permission validation fails.
     */
    @Override
    public String getUserName(String token) throws PermissionException {
        try {
            DecodedJWT jwt = tokenValidator.validateToken(token);
            String userName = jwt.getSubject();
            // The user name is the JWT subject; a token without one is rejected even though it was
            // valid.
            if (userName == null) {
                throw new PermissionException(RxText.M_USER_NOT_FOUND_FROM_JWT);
            }
            return userName;
        } catch (JWTVerificationException ex) {
            throw new TokenValidationException(RxText.M_INVALID_JWT, ex.getCause());
        } catch (NullPointerException | IllegalArgumentException ex) {
            throw new PermissionException(RxText.M_INVALID_JWT_ARGUMENTS, ex.getCause());
        }
    }

    /**
     * Fetch missing permissions from token.
     * @param jwt Decoded JWT token.
     * @param permissions Permission list.
     * @return Array list containing missing permission values.
     */
    private ArrayList<Integer> fetchMissingPermissions(DecodedJWT jwt,int... permissions) {
        // When the token has no permission claim, the list stays empty.
        ArrayList<Integer> missingPermissions = new ArrayList<Integer>();
        Map<String, Claim> claims = jwt.getClaims();
        if (claims.get(PERMISSION_CLAIM) != null) {
            // Example: claim [2, 5] and request (2, 3, 7) give [3, 7].
            List<Integer> permissionFromClaim = claims.get(PERMISSION_CLAIM).asList(Integer.class);
            for (int permission : permissions) {
                if (!permissionFromClaim.contains(permission)) {
                    missingPermissions.add(permission);
                }
            }
        }
        return missingPermissions;
    }

    /**
     * Get Permission validator.
     * @param type Permission validation type.
     * @return Array list of permission validator.
     * <ul>
     * <li>{@code PermissionValidationType.AND}</li>
     * <li>{@code PermissionValidationType.OR}</li>
     * <li>{@code PermissionValidationType.ONLY_TOKEN}</li>
     * </ul>
     */
    private ArrayList<IPermissionValidator> getPermissionValidator(PermissionValidationType type) {
        // The switch has no default, so a type outside these cases would get only
        // PermissionValidatorALL.
        ArrayList<IPermissionValidator> validators = new ArrayList();
        switch (type) {
            case AND:
                validators.add(new PermissionValidatorAND());
                break;
            case OR:
                validators.add(new PermissionValidatorOR());
                break;
            case ONLY_TOKEN:
                validators.add(new PermissionValidatorONLYToken());
                // Returns early so that ONLY_TOKEN never gets the ALL fallback added below.
                return validators;
        }
        validators.add(new PermissionValidatorALL());
        return validators;
    }
}
