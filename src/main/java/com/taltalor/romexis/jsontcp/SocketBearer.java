/*
 * Carries messages over a TCP socket, one UTF-8 line per message (JSON text holds no raw line
 * breaks).
 */
package com.taltalor.romexis.jsontcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends are synchronized, so whole lines from concurrent senders never interleave. receive takes
 * no lock, and the reader's buffer is shared by every caller.
 */
public class SocketBearer implements IBearer {
    private final Socket m_socket;
    private final BufferedReader m_reader;
    private final Writer m_writer;

    public SocketBearer(Socket socket) throws IOException {
        m_socket = socket;
        m_reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        m_writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void send(String message) throws IOException {
        // Line breaks inside the message become spaces, so each message stays one line; for
        // example "a\r\nb" goes out as "a  b".
        m_writer.write(message.replace("\n", " ").replace("\r", " "));
        m_writer.write('\n');
        // The writer buffers, so without the flush a message could sit unsent while the other end
        // waits for it.
        m_writer.flush();
    }

    @Override
    public String receive() throws IOException {
        // readLine strips the line ending and gives null at end of stream, which is the null the
        // IBearer contract promises on close.
        return m_reader.readLine();
    }

    @Override
    public boolean isOpen() {
        return !m_socket.isClosed();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also closes both of its streams; a thread blocked in receive then
        // gets an exception rather than null.
        m_socket.close();
    }

    @Override
    public String toString() {
        return "SocketBearer " + m_socket;
    }
}
