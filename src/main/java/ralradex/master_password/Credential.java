/*
 * Maps the native Windows credential record field by field so credentials can be read from and
 * written to the system store through native calls. Strings are kept as pointers to native UTF-16
 * buffers, which the setters allocate and the getters decode. A record is either built empty and
 * filled through the setters before it is written out, or wrapped around a native pointer and read
 * back.
 */
package ralradex.master_password;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinBase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of the Windows CREDENTIAL structure used with Advapi32.dll
 */
public class Credential extends Structure {
    public int Flags;
    public int Type;
    public Pointer TargetName;
    public Pointer Comment;
    public WinBase.FILETIME LastWritten = new WinBase.FILETIME();
    public int CredentialBlobSize;
    public Pointer CredentialBlob;
    public int Persist;
    public int AttributeCount;
    public Pointer Attributes;
    public Pointer TargetAlias;
    public Pointer UserName;

    @Override
    protected List getFieldOrder() {
        // Native layout follows this order, not the order of declaration, so these names must
        // match the fields exactly and stay in this order.
        return Arrays.asList(new String[]{"Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName"});
    }

    public Credential(Pointer p) {
        super(p);
    }

    /**
     * Fixed values that every record built here carries into a write; the constructor that wraps a
     * pointer leaves them to the native data.
     */
    public Credential() {
        this.Flags = 0;
        this.Type = 1;
        this.Persist = 3;
    }

    public void setPassword(String password) {
        // Allocates two bytes per UTF-16 unit plus two for the terminating null, e.g. "abc" takes
        // 8 bytes, while the blob size below counts only the 6 bytes of characters.
        this.CredentialBlob = new Memory((password.length() * 2) + 2);

        //Windows uses UTF-16 in Common Language Runtime
        //(Unicode in C and C++)
        this.CredentialBlob.setWideString(0, password);
        this.CredentialBlobSize = password.length() * 2;
    }

    public void setTargetName(String targetName) {
        this.TargetName = new Memory((targetName.length() * 2) + 2);
        this.TargetName.setWideString(0, targetName);
    }

    /**
     * Reads exactly CredentialBlobSize bytes and decodes them as little-endian UTF-16, so no
     * terminator is needed; CredentialBlob must be non-null, as after read() on a stored
     * credential.
     */
    public String getPassword() {
        //Windows uses UTF-16 for wide characters, so output string must be decoded as
        //UTF-16
        byte[] bytes = this.CredentialBlob.getByteArray(0, this.CredentialBlobSize);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    public String getUsername() {
        // Reads a null-terminated wide string and fails if UserName is null.
        return this.UserName.getWideString(0);
    }

    public static class ByReference extends Credential implements Structure.ByReference {
    }

}
