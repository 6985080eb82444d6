package ralradex.tools;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

public class ClientTokenValidator implements ITokenValidator
{
	@Override
	public DecodedJWT validateToken(String token)
	{
		return validateTokenWithoutSecret(token);
	}
	
	/**
	 * Decodes the token without verifying its signature and returns the decoded JWT.
	 * 
	 * @param token the JWT to decode.
	 * @return DecodedJWT
	 * @throws JWTDecodeException if token cannot be decoded.
	 */
	private DecodedJWT validateTokenWithoutSecret(String token) 
	{
		DecodedJWT jwt;
		try 
		{
			jwt = JWT.decode(token);
			return jwt;
		} 
		catch (JWTDecodeException exception)
		{
			throw exception;
		}
	}
}
