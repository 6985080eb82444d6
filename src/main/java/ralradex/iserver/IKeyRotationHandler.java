/*
 * Contract for one step of key rotation: reload data under the old keys, re-encrypt it under new
 * ones and save it through the given JDBC Connection. The server's changeEncryptionKeys is
 * documented to fail with IllegalStateException when any handler fails.
 */
package ralradex.iserver;

import java.sql.Connection;

public interface IKeyRotationHandler {

    /**
     * Change encryption keys (ie. load old keys and encrypt with new keys) and
     * save, running queries with the connection passed in as parameter.
     *
     * @param con a connection to use
     * @param serviceIDToRestart ids of services to restart
     * @return result (true for success, false otherwise)
     */
    boolean changeEncryptionKeys(Connection con, int[] serviceIDToRestart);

}
