/*
 * JNA binding of the credential functions of the Windows Advapi32.dll, with which the master
 * password is kept in the Windows Credential Manager. Loaded when first used, so it is only
 * touched on Windows.
 */
package ralradex.master_password;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface Advapi32_Credentials extends StdCallLibrary
{
	Advapi32_Credentials INSTANCE = Native.load("Advapi32", Advapi32_Credentials.class, W32APIOptions.UNICODE_OPTIONS);

	/**
	 * Reads the credential of the target name; on success the record, allocated by the system,
	 * is stored in credential (free it with CredFree).
	 */
	boolean CredReadW(WString targetName, int type, int flags, PointerByReference credential);

	/** Creates or replaces the credential the pointer's CREDENTIALW record describes. */
	boolean CredWriteW(Pointer credential, int flags);

	/** Frees a buffer returned by the credential functions. */
	void CredFree(Pointer buffer);
}
