/*
 * Checked exception carrying only a message; getKey and keyVaultGetKey declare it.
 */
package ralradex.iserver;

public class KeyNotFoundException extends Exception {
    public KeyNotFoundException(String msg) {
        super(msg);
    }
}
