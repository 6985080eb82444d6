/*
 * Accepts an Intracam process link from the server side: it queues outbound requests and tells an
 * optional Listener when a bearer is attached and when the connection closes. Inbound requests and
 * responses are dropped.
 */
package renvitec.intracam;

import com.taltalor.romexis.jsonmessage.JsonRequest;
import com.taltalor.romexis.jsonmessage.JsonResponse;
import com.taltalor.romexis.jsontcp.IBearer;

import java.io.IOException;

import sellemex.cam.IntracamProcessConnection;

/**
 * Implementation for a TCP server-based intracam process connection
 *
 */
public class IntracamProcessServerConnection extends IntracamProcessConnection {
    /**
     * May be null; each notification checks it first, so the no-argument constructor and
     * setListener(null) are allowed.
     */
    protected Listener                      m_listener           = null;

    
	/**
	 * Interface for notifying intracam state changes.
	 *
	 */
	public static interface Listener {
	    public void onIntracamConnected();
	    public void onIntracamDisconnected();
	}
    
    public IntracamProcessServerConnection(Listener listener) {
    	setListener(listener);
    }
    
    public IntracamProcessServerConnection() {
    	this(null);
    }
    

    
    public void setListener(Listener listener) {
        m_listener = listener;
    }
    
    @Override
    public void setConnectedBearer(IBearer b) {
        // The bearer goes to the base class before the listener is told, so onIntracamConnected
        // runs with the bearer already attached.
        super.setConnectedBearer(b);
        
        if (m_listener != null) {
        	m_listener.onIntracamConnected();
        }
    }
    
    
    public void requestClose() throws IOException {
	    // Requests are only queued through enqueue; an IOException from queuing reaches the
	    // caller.
	    enqueue(new JsonRequest(6));
	}
	
	public void requestFreezeOn() throws IOException {
	    enqueue(new JsonRequest(4));
	}
	
	public void requestPhoto() throws IOException {
	    enqueue(new JsonRequest(3));
	}
	
	
	@Override
	protected void handleInboundRequest(JsonRequest arg0) {
		// not used for server
	}

	@Override
	protected void handleInboundResponse(JsonResponse arg0) {
		// not used for server
	}
    
	@Override
    public void closeConnection() throws IOException {
	    // Only the listener is notified here; this override does nothing else.
	    if (m_listener != null) {
	        m_listener.onIntracamDisconnected();
	    }
	}
}
