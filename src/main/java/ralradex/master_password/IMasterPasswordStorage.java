/*
 * Contract for a store that keeps the key vault master password under a named entry; each
 * implementation decides where the entry lives and how a failure is reported.
 */
package ralradex.master_password;

public interface IMasterPasswordStorage {

    /**
     * Reads keyvault master password from system secure password storage
     * @param targetName Name of entry in secure storage
     * @return master guard password 
     */
    public String getMasterPassword(String targetName);

    /**
     * Write keyvault master password to system secure password storage
     * @param targetName Name of entry in secure storage, unique identifier within scope of application 
     * @param password keyvault master password
     * @return true if password was successfully written
     */
    public boolean setMasterPassword(String targetName, String password);

}
