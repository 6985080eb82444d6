/*
 * Checked exception carrying only a message, declared by the vault calls when access is not
 * granted.
 */
package ralradex.iserver;

public class KeyVaultNotAccessibleException extends Exception {
    public KeyVaultNotAccessibleException(String msg) {
        super(msg);
    }
}
