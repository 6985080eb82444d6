/*
 * Runs a TCP server on localhost that accepts one Intracam process connection at a time and
 * forwards local unit events to it as requests. The server starts in the constructor with this
 * object as its listener. onConnection builds an IntracamProcessServerConnection whose connect and
 * disconnect callbacks come back here and are passed on to the outer Listener. The
 * m_intracamProcessServerConnection field serves both as the single-connection guard and as the
 * target of the event handlers. Clearing that field on disconnect lets a new connection be
 * accepted.
 */
package renvitec.intracam;

import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;

import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

/**
 * Listens on a local TCP port (taken from local settings) for the Intracam process
 * connection and forwards local unit events (shutdown, freeze, photo) to it.
 *
 * Only one Intracam connection is accepted at a time; state changes are reported
 * to the given listener.
 *
 */
public class IntracamStarter implements TcpServer.Listener, IntracamProcessServerConnection.Listener {
	/**
	 * Interface for notifying intracam state changes.
	 *
	 */
	public static interface Listener {
	    public void intracamStarted();
	    public void intracamStopped();
	}
	
	public static final int INTRACAM_PORT_DEFAULT = 6910;
	public static final int SIRONA_BRIDGE_PORT    = 1501;
		
	private final Listener                  m_listener;
	private IntracamProcessServerConnection m_intracamProcessServerConnection = null;
    protected final TcpServer	            m_tcpServer;
	
    public IntracamStarter(Listener listener) throws IOException {
        m_listener = listener;
        
        // The port comes from local settings key 44, defaulting to 6910. A configured 1501 is
        // replaced by 6910, so both settings end up listening on 6910.
        int port = CLocalSettings.getIntVal(44, INTRACAM_PORT_DEFAULT);
        if (port == SIRONA_BRIDGE_PORT) {
        	RxLogWriter.LOG.debug("Port 1501 configured for Intracam--using default port " + INTRACAM_PORT_DEFAULT + " for IntracamStarter");
        	port = INTRACAM_PORT_DEFAULT;
        }
        try {
        	// Binding to localhost limits clients to the same machine. Only a BindException is
        	// rethrown with the port in its message; other IOExceptions propagate unchanged, and
        	// either way no object is built.
        	m_tcpServer = new TcpServer(InetAddress.getByName("localhost"), port);
            // start server
            m_tcpServer.start(this);
        } catch(BindException b) {
        	throw new BindException("Intracam Starter port already in use: " + port);
        }
    }
    
    
    /*
     * Forwards a local unit event to the connected Intracam process
     */
    public void handleUnitEvent(LocalUnit unit, LocalUnitEvent localUnitEvent) throws IOException {
    	LocalUnitEvent.Types type = localUnitEvent.getType();

    	// With no active connection, the event is logged and dropped rather than kept for later.
    	if(m_intracamProcessServerConnection == null) {
    		RxLogWriter.LOG.debug("Intracam connection not active--cannot handle event "+ type);
    		return;
    	}

    	switch(type) {
    	case CAMERA_DEACTIVATED:
    		handleShutdownEvent();
    		break;

    	case IMAGE_FREEZE_REQUESTED:
    		handleFreezeEvent();
    		break;

    	case IMAGE_SAVE_REQUESTED:
    		handlePhotoEvent();
    		break;

    	default :
    		RxLogWriter.LOG.debug("Unknown unit event for intracam, ignoring: "+ type);
    	}

    }
    
    public void handleShutdownEvent() throws IOException {
    	// These handlers are public and can be called directly, so each repeats the null check.
    	if(m_intracamProcessServerConnection != null) {
    		m_intracamProcessServerConnection.requestClose();
    	}
    }

    public void handleFreezeEvent() throws IOException {
    	if(m_intracamProcessServerConnection != null) {
    		m_intracamProcessServerConnection.requestFreezeOn();
    	}
    }

    public void handlePhotoEvent() throws IOException {
    	if(m_intracamProcessServerConnection != null) {
    		m_intracamProcessServerConnection.requestPhoto();
    	}
    }
    
	
	@Override
	public void onConnection(Socket s) {
		RxLogWriter.LOG.debug("Inbound connection: " + s);
		
		try {
		    // A second connection while one is active is closed at once, and the first keeps
		    // running.
		    if (m_intracamProcessServerConnection == null) {
		        m_intracamProcessServerConnection = new IntracamProcessServerConnection(this);
		        // setConnectedBearer fires onIntracamConnected, so the outer listener's
		        // intracamStarted runs before start() is called.
		        m_intracamProcessServerConnection.setConnectedBearer(new SocketBearer(s));
		        m_intracamProcessServerConnection.start();
		    } else {
		        RxLogWriter.LOG.debug("Intracam connection already active, ignoring connection from port " + s.getPort());
		        s.close();
		    }
		} catch (IOException e) {
		    // A failure while closing is ignored, so the start failure is what gets logged.
		    try { s.close(); } catch (IOException e1) {}
		    RxLogWriter.LOG.debug("Could not start intracam process connection: " + e.toString());
		}
	}

	@Override
	public void onError(Exception e) {
	    RxLogWriter.LOG.debug("Server socket error: " + e.toString());
	    RxLogWriter.LOG.catching(e);
	}


    @Override
    public void onIntracamConnected() {
        if (m_listener != null) {
            m_listener.intracamStarted();
        }
    }


    @Override
    public void onIntracamDisconnected() {
        // Clearing the field before notifying means intracamStopped already sees no active
        // connection, and the next inbound connection will be accepted.
        m_intracamProcessServerConnection = null;
        if (m_listener != null) {
            m_listener.intracamStopped();
        }
    }

}
