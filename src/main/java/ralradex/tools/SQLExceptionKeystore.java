/*
 * A message-only SQLException subtype that callers can catch apart from other SQL errors.
 */
package ralradex.tools;

import java.sql.SQLException;

public class SQLExceptionKeystore extends SQLException {
	public SQLExceptionKeystore(String mesage) {super (mesage);};
}
