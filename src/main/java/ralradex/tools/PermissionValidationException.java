/*
 * Permission failure that also records which requested permission values the token's claim lacked.
 * PermissionManager fills the list with setMissingPermissions before throwing. The list is null
 * until the setter is called and may be empty when the token had no permission claim.
 */
package ralradex.tools;

import java.util.ArrayList;

/**
 *  PermissionValidationException class.
 */
public class PermissionValidationException extends PermissionException {
    /**
     * Missing permissions list.
     */
    public ArrayList<Integer> m_missingPermissions;

    /**
     * Get missing permissions.
     * @return Array list of missing permissions
     */
    public ArrayList<Integer> getMissingPermissions() {
        // Returns the same list that was set, not a copy.
        return m_missingPermissions;
    }

    /**
     * Instantiates a new PermissionValidationException instance.
     * @param message Exception message.
     */
    public PermissionValidationException(String message) {
        super(message);
    }

    /**
     * Set missing permissions.
     * @param missingPermissions Missing permission list.
     */
    public void setMissingPermissions(ArrayList<Integer> missingPermissions) {
        // Replaces the list reference; the public field can also be written directly.
        this.m_missingPermissions=missingPermissions;
    }
}
