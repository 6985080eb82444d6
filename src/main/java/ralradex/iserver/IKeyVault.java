/*
 * Local vault of named string keys behind a password, with calls to read, write, check and remove
 * keys and to change the password. Every call except isAccessible throws
 * KeyVaultNotAccessibleException while access is not granted, so callers can check isAccessible
 * first or handle that exception. Only getKey reports a missing key with KeyNotFoundException, and
 * setKey declares no exception for a key that already exists. Passwords are passed as char arrays,
 * which the caller can clear after the call, unlike a String.
 */
package ralradex.iserver;

public interface IKeyVault {
    /**
     * Check if keyvault is accessible.
     * You can always call other methods, but if access is not granted
     * exception will be thrown.
     * @return Boolean indicating access
     */
    boolean isAccessible();
    /**
     * Get value of a key from keyvault
     * @param keyName Name of the key to get value of
     * @return Value of the key
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     * @throws KeyNotFoundException Exception thrown when key does not exist in vault
     */
    String getKey(String keyName) throws KeyVaultNotAccessibleException, KeyNotFoundException;
    /**
     * Set a value to a key in keyvault
     * @param keyName Name of the key to set a value to
     * @param value Value of the key to set
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     */
    void setKey(String keyName, String value) throws KeyVaultNotAccessibleException;
    /**
     * Check if key exists in the vault
     * @param keyName Name of the key to check
     * @return Boolean indicating if the key exists
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     */
    boolean keyExists(String keyName) throws KeyVaultNotAccessibleException;

    /**
     * Remove a key from the vault
     * @param keyName Key to delete
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     */
    void removeKey(String keyName) throws KeyVaultNotAccessibleException;

    /**
     * Change password of the vault
     * @param oldPassword Vault's old password
     * @param newPassword Vault's new password
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     */
    boolean changePassword(char[] oldPassword, char[] newPassword) throws KeyVaultNotAccessibleException;
}
