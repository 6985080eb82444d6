package ralradex.tools;

/**
 * Permission validation type.
 */
public enum PermissionValidationType {
    /**
     * Validate permissions as AND condition.
     */
    AND,
    /**
     * Validate permissions as OR condition.
     */
    OR,
    /**
     * Validate only token and skip permissions.
     */
    ONLY_TOKEN
}
