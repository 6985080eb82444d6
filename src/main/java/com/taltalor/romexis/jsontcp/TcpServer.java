/*
 * Listens on a TCP port and hands each inbound connection to a Listener, on its own accept thread.
 * The port is bound at construction, so a port in use fails there with a BindException.
 */
package com.taltalor.romexis.jsontcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer {

    public interface Listener {
        void onConnection(Socket socket);

        void onError(Exception e);
    }

    private final ServerSocket m_serverSocket;

    public TcpServer(InetAddress address, int port) throws IOException {
        m_serverSocket = new ServerSocket(port, 50, address);
    }

    /** Starts accepting; runs until close. */
    public void start(Listener listener) {
        Thread acceptThread = new Thread(() -> {
            while (!m_serverSocket.isClosed()) {
                try {
                    Socket socket = m_serverSocket.accept();
                    listener.onConnection(socket);
                } catch (IOException e) {
                    if (!m_serverSocket.isClosed()) {
                        listener.onError(e);
                    }
                }
            }
        }, "TcpServer " + m_serverSocket.getLocalSocketAddress());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return m_serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        m_serverSocket.close();
    }
}
