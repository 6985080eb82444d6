/*
 * A connection that carries whole text messages between two processes.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;

public interface IBearer {
    void send(String message) throws IOException;

    /** Blocks until a message arrives; null when the other end has closed. */
    String receive() throws IOException;

    boolean isOpen();

    void close() throws IOException;
}
