/*
 * Tests PermissionManager on JWTs built here and decoded through a ClientTokenValidator. The token
 * helper signs with HMAC256 and can leave out the subject or the Permissions array claim, which
 * reaches the cases of no user and no permissions. A refused check throws
 * PermissionValidationException carrying the missing permissions, while a malformed, empty or null
 * token throws TokenValidationException.
 */
package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

/**
 * A user's token, decoded by the client's token validator, is checked against the permissions an
 * action needs: AND needs all of them, OR one, ONLY_TOKEN none, and permission 1 grants all.
 */
public class PermissionManagerTest {

	private final PermissionManager manager = new PermissionManager(new ClientTokenValidator());

	private static String token(String user, Integer... permissions) {
		JWTCreator.Builder b = JWT.create().withIssuer("server");
		if (user != null)
			b.withSubject(user);
		if (permissions != null)
			b.withArrayClaim("Permissions", permissions);
		return b.sign(Algorithm.HMAC256("test-secret"));
	}

	/**
	 * Returns the exception so the test can inspect getMissingPermissions; reaching fail means the
	 * check passed when it should have been refused.
	 */
	private PermissionValidationException refused(String token, PermissionValidationType type, int... permissions)
			throws PermissionException {
		try {
			manager.validatePermission(token, type, permissions);
		} catch (PermissionValidationException e) {
			return e;
		}
		fail("permissions " + Arrays.toString(permissions) + " (" + type + ") must be refused");
		return null;
	}

	@Test
	public void userWithTheNeededPermissionsIsLetThrough() throws Exception {
		String token = token("dentist", 2, 5);

		manager.validatePermission(token, PermissionValidationType.AND, 2, 5);
		manager.validatePermission(token, PermissionValidationType.OR, 7, 5);
		assertEquals("dentist", manager.getUserName(token));
	}

	@Test
	public void missingPermissionIsRefusedAndNamed() throws Exception {
		String token = token("assistant", 2, 5);

		// For AND only the lacking permission is listed (7, since 2 is held); for OR, with neither
		// 7 nor 8 held, both are listed.
		assertEquals(Arrays.asList(7), refused(token, PermissionValidationType.AND, 2, 7).getMissingPermissions());
		assertEquals(Arrays.asList(7, 8), refused(token, PermissionValidationType.OR, 7, 8).getMissingPermissions());
		assertEquals(Arrays.asList(3), refused(token("nurse", new Integer[0]), PermissionValidationType.AND, 3)
				.getMissingPermissions());
	}

	@Test
	public void permissionOneGrantsEveryPermission() throws Exception {
		String admin = token("admin", 1);

		manager.validatePermission(admin, PermissionValidationType.AND, 2, 3, 40);
		manager.validatePermission(admin, PermissionValidationType.OR, 40);
	}

	@Test
	public void tokenWithoutPermissionsPassesOnlyTheTokenCheck() throws Exception {
		String token = token("guest", (Integer[]) null);

		manager.validatePermission(token, PermissionValidationType.ONLY_TOKEN, 2);
		// ONLY_TOKEN passes even though permission 2 is asked for; with no Permissions claim at
		// all, AND is refused but lists nothing missing, unlike the empty array above, which lists
		// 3.
		assertTrue(refused(token, PermissionValidationType.AND, 2).getMissingPermissions().isEmpty());
		refused(token, PermissionValidationType.OR, 2);
	}

	@Test
	public void malformedOrMissingTokenIsRefusedAsInvalid() throws Exception {
		// The empty string and null must fail as an invalid token; any other exception would end
		// the test with an error.
		for (String bad : new String[] { "not.a.jwt", "", null }) {
			try {
				manager.validatePermission(bad, PermissionValidationType.ONLY_TOKEN);
				fail("token '" + bad + "' must be refused");
			} catch (TokenValidationException e) {
				// refused
			}
		}
	}

	@Test
	public void tokenWithoutUserHasNoUserName() {
		try {
			manager.getUserName(token(null, 1));
			fail("a token without a subject names no user");
		} catch (PermissionException e) {
			// refused
		}
	}
}
