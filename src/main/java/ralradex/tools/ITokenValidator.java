/*
 * Declares turning a raw token string into a decoded JWT.
 */
package ralradex.tools;

import com.auth0.jwt.interfaces.DecodedJWT;

public interface ITokenValidator {
	DecodedJWT validateToken(String token);
}
