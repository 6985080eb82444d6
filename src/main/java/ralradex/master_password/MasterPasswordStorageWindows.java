/*
 * Reads and writes the master password in the Windows credential store through CredReadW and
 * CredWriteW, with Credential as the native record. The target name identifies the entry.
 */
package ralradex.master_password;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

/**
 * Secure password storage for Windows, uses JNA to access Advapi32.dll
 *
 */
public class MasterPasswordStorageWindows implements IMasterPasswordStorage {
	@Override
	public String getMasterPassword(String targetName) {

		PointerByReference pCredentials = new PointerByReference();

		// On success the native call stores a pointer to a record it allocated in pCredentials; on
		// failure the method returns null.
		boolean result = Advapi32_Credentials.INSTANCE.CredReadW(new WString(targetName), 1, 0, pCredentials);
		if (result) {
			Pointer p = pCredentials.getValue();
			Credential c = new Credential(p);
			// Copies the native fields into the Java object, so getPassword can decode the blob
			// pointer and size.
			c.read();
			return c.getPassword();
		}
		return null;

	}

	@Override
	public boolean setMasterPassword(String targetName, String password) {
		Credential c = new Credential();
		c.setTargetName(targetName);
		c.setPassword(password);
		c.write(); // To Write to memory, before passing Pointer to C method
		// Returns the native result directly; a false result is not logged here.
		boolean result = Advapi32_Credentials.INSTANCE.CredWriteW(c.getPointer(), 0);
		return result;
	}

}
