/*
 * Stores the master password in the macOS System keychain through OSXKeychain. The target name is
 * used as the service, under a fixed account name. Reads and writes both report failure through
 * their return values instead of exceptions.
 */
package ralradex.master_password;

import java.util.Optional;

import pt.davidafsilva.apple.OSXKeychain;

import ralradex.tools.RxLogWriter;

/**
 * Secure password storage for OSX. using external library that does the low level
 * work.
 */
public class MasterPasswordStorageOSX implements IMasterPasswordStorage {
    // target name does not determine where master guard is stored in OSX
    private static final String ACCOUNT_NAME = "Romexis"; // SHOULD NOT BE null or "".
    // Keychain where password is stored
    private static final String KEYCHAIN = "/Library/Keychains/System.keychain";

    @Override
    public String getMasterPassword(String targetName) {
        try {
            Optional<String> val = OSXKeychain.getInstance().findGenericPassword(targetName, ACCOUNT_NAME);
            // return "" if not set.
            return val.orElse("");
        } catch (Exception e) {
            // The password is never logged, only the target and keychain.
            RxLogWriter.LOG.error("Failed getting password for " + targetName + " keychain: " + KEYCHAIN);
            // Null marks a failed lookup, while an entry that is missing returns "", so callers
            // can tell the two apart.
            return null;
        }
    }

    @Override
    public boolean setMasterPassword(String targetName, String password) {
        try {
            // Adding fails when the entry already exists, so any exception falls through to an
            // update of the same service and account.
            OSXKeychain.getInstance().addGenericPassword(targetName, ACCOUNT_NAME, password);
            return true;
        } catch (Exception e) {
            RxLogWriter.LOG.warn("Unable to add password for target " + targetName + ", try modifying existing. keychain:" + KEYCHAIN);

            // entry may already exist, try updating it
            try {
                OSXKeychain.getInstance().modifyGenericPassword(targetName, ACCOUNT_NAME, password);
                return  true;
            } catch (Exception e1) {
                RxLogWriter.LOG.error("Could not even modify it, access rights violation? keychain: " +
                        KEYCHAIN );
            }
        }
        return false;
    }
}
