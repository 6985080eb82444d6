/*
 * Creates signed JWTs for users and for the server itself, and produces random secrets. Tokens are
 * signed with HMAC-SHA512 using a secret kept in KeyVault under the alias jwtkey; the first call
 * that finds no key generates and stores one, so later tokens share it. Each token carries the
 * configured server host name as issuer, the subject, issue and expiry times, and the role ids as
 * a Permissions array claim.
 */
package ralradex.tools;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ralradex.iserver.KeyNotFoundException;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

/**
 * This class is the central lib for the handling of tokens for authorization.
 */
public class RxAuthorization {
	// prevent from instantiation
	private RxAuthorization() {}
	
	public static final String DEFAULT_ISSUER = "Romexis";
	public static final String PERMISSIONS = "Permissions";
	public static final String JWT_KEY_ALIAS = "jwtkey";

	/**
	 * Generates a token for the user subject and the permission roles
	 *
	 * @param userSubject
	 *            - User to generate the token for
	 * @param roles
	 *            - User permissions
	 * @return Token for the user as String
	 * @throws KeyVaultNotAccessibleException
	 */
	public static String generateUserToken(String userSubject, Set<Integer> roles) throws KeyVaultNotAccessibleException {
		String secret = null;
		try {
			// A missing key is created and stored; an inaccessible vault is logged and rethrown to
			// the caller.
			secret = KeyVault.getInstance().getKey(JWT_KEY_ALIAS);
		} catch (KeyNotFoundException e) {
			RxLogWriter.LOG.debug("Could not get JWT key. Generating a new one.");
			secret = generateTokenSecret();
			KeyVault.getInstance().setKey(JWT_KEY_ALIAS, secret);
		} catch (KeyVaultNotAccessibleException e) {
			RxLogWriter.LOG.error("Could not access key vault", e);
			throw e;
		}
		
		// The secret string is the HMAC key, so tokens verify only against the same stored value.
		Algorithm algorithm = Algorithm.HMAC512(secret);
		// The issuer is the host name property read with DEFAULT_ISSUER as its default argument;
		// expiry is now plus the minutes returned by RxSettings.getGN(27, 60), converted to an
		// instant through the system time zone.
		String token = JWT.create()
				.withIssuer(RxProperties.getStrProperty(RxProperties.KEY_S_ROMEXIS_SERVER_HOST_NAME, DEFAULT_ISSUER))
				.withSubject(userSubject)
				.withIssuedAt(new Date())
				.withExpiresAt(Date.from(LocalDateTime.now()
						.plus(RxSettings.getGN(27, 60), ChronoUnit.MINUTES)
						.atZone(ZoneId.systemDefault()).toInstant()))
				.withArrayClaim(PERMISSIONS, roles.toArray(new Integer[0]))
				.sign(algorithm);

		return token;
	}

	/**
	 * Generates the JWT that is used for self-server-authorization.
	 * 
	 * @return The JWT
	 * @throws KeyVaultNotAccessibleException
	 */
	public static String generateServerToken() throws KeyVaultNotAccessibleException {
		// The server token uses the host name as its subject and the single permission id 1.
		Set<Integer> permissions = new HashSet<Integer>();
		permissions.add(1);

		return generateUserToken(RxProperties.getStrProperty(RxProperties.KEY_S_ROMEXIS_SERVER_HOST_NAME, DEFAULT_ISSUER), permissions);
	}

	/**
	 * Generates a unique Token secret that should get stored in a key vault. Needed for Private signed
	 * JWT Token.
	 * 
	 * @return Generated Token Secret
	 */
	public static String generateTokenSecret() {
		// 64 random bytes Base64-encode to 88 characters: 22 groups of 4, the last one padded.
		byte[] arr = new byte[64];
		new SecureRandom().nextBytes(arr);
		return Base64.getEncoder().encodeToString(arr);
	}

	/**
	 * Generate random secret
	 * 
	 * @param size
	 *            - number of characters
	 * @return random secret
	 */
	public static String generateRandomSecret(int size) {
		// Each character is picked by a SecureRandom index over the length of the character
		// string; size 0 returns an empty string and a negative size throws
		// NegativeArraySizeException.
		char[] arr = new char[size];
		String characters = "ABCDEFGHIJKLMNOPQRSTUVQXYZ012345679";
		SecureRandom secureRandom = new SecureRandom();

		for (int i = 0; i < size; i++) {
			arr[i] = characters.charAt(secureRandom.nextInt(characters.length()));
		}

		return new String(arr);
	}

}
