/*
 * Remote counterpart of IKeyVault, reached over RMI, so every call also declares RemoteException.
 * Reading, setting and removing keys and changing the password take an authorization token and may
 * throw PermissionException. keyVaultIsAccessible and keyVaultKeyExists take no token, so any
 * caller can check access and whether a key exists without reading its value.
 */
package ralradex.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import ralradex.tools.PermissionException;

/**
 * The token comes first for get, set and remove but last for changing the password, so check the
 * argument order at each call site. As in IKeyVault, only keyVaultGetKey declares
 * KeyNotFoundException for a missing key.
 */
public interface IKeyVaultProxy extends Remote {
    /**
     * Check if keyvault is accessible.
     * You can always call other methods, but if access is not granted
     * exception will be thrown.
     * @return Boolean indicating access
     */
    boolean keyVaultIsAccessible() throws KeyVaultNotAccessibleException, RemoteException;
    /**
     * Get value of a key from keyvault
     * @param token Authorization token
     * @param keyName Name of the key to get value of
     * @return Value of the key
     * @throws PermissionException Exception thrown when user is not authorized to get key value
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     * @throws KeyNotFoundException Exception thrown when key does not exist in vault
     */
    String keyVaultGetKey(String token, String keyName) throws PermissionException, KeyVaultNotAccessibleException, KeyNotFoundException, RemoteException;

    /**
     * Check if key exists in the vault
     * @param keyName Name of the key to check
     * @return Boolean indicating if the key exists
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     */
    boolean keyVaultKeyExists(String keyName) throws KeyVaultNotAccessibleException, RemoteException;
    /**
     * Remove a key from the vault
     * @param token Authorization token
     * @param keyName Key to delete
     * @throws PermissionException Exception thrown when user is not authorized to remove key
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     */
    void keyVaultRemoveKey(String token, String keyName) throws PermissionException, KeyVaultNotAccessibleException, RemoteException;
    /**
     * Set a value to a key in keyvault
     * @param token Authorization token
     * @param keyName Name of the key to set a value to
     * @param value Value of the key to set
     * @throws PermissionException Exception thrown when user is not authorized to set value to key
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     */
    void keyVaultSetKey(String token, String keyName, String value) throws PermissionException, KeyVaultNotAccessibleException, RemoteException;
    /**
     * Change password of the vault
     * @param oldPassword Vault's old password
     * @param newPassword Vault's new password
     * @param token Authorization token
     * @throws PermissionException Exception thrown when user is unauthorized to change password
     * @throws KeyVaultNotAccessibleException Exception thrown when vault is not accessible
     */
    boolean keyVaultChangePassword(char[] oldPassword, char[] newPassword, String token) throws PermissionException, KeyVaultNotAccessibleException, RemoteException;
}
