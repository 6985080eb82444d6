/*
 * One end of a JSON message connection between two camera processes. Requests are queued with
 * enqueue and sent in order by a writer thread once a bearer is set and start has run, so requests
 * made before the other process connects wait for it. Responses are sent at once. A reader thread
 * passes each inbound request or response to the subclass; when the other end closes or the
 * connection fails, close runs and closeConnection tells the subclass.
 */
package com.taltalor.romexis.jsontcp;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.taltalor.romexis.jsonmessage.JsonMessage;
import com.taltalor.romexis.jsonmessage.JsonRequest;
import com.taltalor.romexis.jsonmessage.JsonResponse;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractProcessConnection {
    private static final Logger logger = LogManager.getLogger(AbstractProcessConnection.class);

    private final BlockingQueue<JsonRequest> m_outbound = new LinkedBlockingQueue<>();
    private volatile IBearer m_bearer;
    private Thread m_writerThread;
    private boolean m_closed;

    public void setConnectedBearer(IBearer bearer) {
        m_bearer = bearer;
    }

    public boolean isConnected() {
        IBearer bearer = m_bearer;
        return bearer != null && bearer.isOpen();
    }

    /** Starts the reader and writer threads on the bearer set before. */
    public synchronized void start() throws IOException {
        final IBearer bearer = m_bearer;
        if (bearer == null) {
            throw new IOException("No connection to start on");
        }
        Thread reader = new Thread(() -> readLoop(bearer), "ProcessConnection reader");
        m_writerThread = new Thread(() -> writeLoop(bearer), "ProcessConnection writer");
        reader.setDaemon(true);
        m_writerThread.setDaemon(true);
        reader.start();
        m_writerThread.start();
    }

    /** Queues a request; it is sent once the connection runs. */
    public void enqueue(JsonRequest request) {
        m_outbound.add(request);
    }

    public void sendResponse(JsonResponse response) throws IOException {
        IBearer bearer = m_bearer;
        if (bearer == null) {
            throw new IOException("Not connected");
        }
        bearer.send(response.toJson().toString());
    }

    /** Closes the bearer and stops the threads; closeConnection runs once, on the calling thread. */
    public void close() {
        synchronized (this) {
            if (m_closed) {
                return;
            }
            m_closed = true;
            if (m_writerThread != null) {
                m_writerThread.interrupt();
            }
        }
        try {
            if (m_bearer != null) {
                m_bearer.close();
            }
        } catch (IOException e) {
            logger.debug("Error closing connection: " + e);
        }
        try {
            closeConnection();
        } catch (IOException e) {
            logger.debug("Error in closeConnection: " + e);
        }
    }

    /** Tells the subclass that the connection has closed. */
    public abstract void closeConnection() throws IOException;

    protected abstract void handleInboundRequest(JsonRequest jsonRequest);

    protected abstract void handleInboundResponse(JsonResponse jsonResponse);

    private void readLoop(IBearer bearer) {
        try {
            String line;
            while ((line = bearer.receive()) != null) {
                JsonMessage message;
                try {
                    message = JsonMessage.fromJson(JsonParser.parseString(line).getAsJsonObject());
                } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                    logger.debug("Ignoring malformed message: " + line);
                    continue;
                }
                if (message instanceof JsonRequest) {
                    handleInboundRequest((JsonRequest) message);
                } else if (message instanceof JsonResponse) {
                    handleInboundResponse((JsonResponse) message);
                }
            }
        } catch (IOException e) {
            logger.debug("Connection read failed: " + e);
        }
        close();
    }

    private void writeLoop(IBearer bearer) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                JsonRequest request = m_outbound.take();
                bearer.send(request.toJson().toString());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            logger.debug("Connection write failed: " + e);
            close();
        }
    }
}
