/*
 * Checked exception carrying only a message; no method here declares it.
 */
package ralradex.iserver;

public class KeyAlreadyExistsException extends Exception {
    public KeyAlreadyExistsException(String msg) {
        super(msg);
    }
}
