/*
 * Holds the logged-in user and a sync-server token in static fields shared by the whole process.
 * Every accessor is synchronized on the class, so a read never sees a half-done update. Callers
 * that need a user must handle a null result from getUser.
 */
package solmetra.tools;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.LocalDateTime;
import java.time.ZoneId;

import solmetra.types.CUser;

/**
 * Class for managing user tokens. User logged in to the application is stored as CUser object.<br>
 * Method that require any user, may call getUser and work with null result. <br>
 */
public class PermissionTokenTool {

    public static final int[] MODIFY_IMAGE_PERMISSIONS = new int[] {75, 73, 72, 76, 77, 71, 74, 81, 80, 54, 52};

    private static CUser user = null;
    private static String serverToken = null;

    private PermissionTokenTool() {

    }

    public synchronized static CUser getUser() {
        return user;
    }

    /**
     * Returns an empty string instead of null when there is no user or no token.
     */
    public synchronized static String getUserToken() {
        if (user != null && user.getUserToken() != null) {
            return user.getUserToken();
        } else {
            return "";
        }
    }

    public synchronized static LocalDateTime getTokenExpiresAt() {
        // Decodes the stored JWT and converts its expiry claim to local time in the system default
        // zone. Returns null when there is no user or no token.
        if (user != null && user.getUserToken() != null) {
            DecodedJWT jwt = JWT.decode(user.getUserToken());
            LocalDateTime tokenExpiresAt = LocalDateTime.ofInstant(jwt.getExpiresAt().toInstant(), ZoneId.systemDefault());
            return tokenExpiresAt;
        } else {
            return null;
        }
    }

    /**
     * Passing null clears the current user, after which the token getters return "" and null.
     */
    public synchronized static void setUser(CUser user) {
        PermissionTokenTool.user = user;
    }

    public synchronized static String getSyncServerToken() {
        return serverToken;
    }

    public synchronized static void setSyncServerToken(String serverToken) {
        PermissionTokenTool.serverToken = serverToken;
    }

}
