/*
 * Checked I/O exception carrying a message, so a cancel can travel through IOException handling.
 */
package ralradex.stream;

import java.io.IOException;

public class CancelPressedException extends IOException {

	private static final long serialVersionUID = -7773372597651331383L;

public CancelPressedException (String text) {
        super (text);
    }
}
