/*
 * Sends numbered JSON command requests to a connected stream client process and turns the client's
 * inbound requests into calls on a single Listener. Outbound requests go through enqueue, and
 * every inbound request gets a response, including ones that are unknown or fail. The Listener
 * sees the life of the connection: setConnectedBearer triggers onStreamConnected, and
 * closeConnection triggers onStreamDisconnected. Any Listener method may also be called from
 * handleInboundRequest. The listener may be null at any time, so every callback is guarded, and
 * requestClose leaves a flag that callers can query afterwards.
 */
package com.taltalor.romexis.solanna.stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltalor.romexis.jsoncamera.JsonSourceUrlConfiguration;
import com.taltalor.romexis.jsonmessage.JsonParts;
import com.taltalor.romexis.jsonmessage.JsonRequest;
import com.taltalor.romexis.jsonmessage.JsonResponse;
import com.taltalor.romexis.jsontcp.IBearer;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection to a stream client process, sending commands and handling inbound requests.
 */
public class StreamProcessServerConnection extends StreamProcessConnection {
    
    private static final Logger logger = LogManager.getLogger(StreamProcessServerConnection.class);

    /**
     * Receives every callback, and may be null. It is set through the constructor or setListener
     * and can be replaced at any time, so each use checks it for null first.
     */
    protected Listener m_listener = null;
    /**
     * Set to true only by requestClose and never reset here. isCloseRequested exposes it, so
     * callers can tell whether a close was asked for through this object.
     */
    protected boolean m_closeRequested = false;
    
    /**
     * Interface for listening to inbound commands.
     */
    public static interface Listener {
    	
    	/**
    	 * Called when the stream has been connected.
    	 * <p>
    	 * This is called in the thread that the connection has been established.
    	 */
    	public void onStreamConnected();

    	
    	/**
    	 * Called when the stream has been disconnected.
    	 * <p>
    	 * May be called if there was an error or if the other
    	 * end closed the connecion.
    	 * 
     	 * <p>
     	 * This is called in the thread that handles the connection, not in AWT event dispatch thread.
     	 */
    	public void onStreamDisconnected();
    	
        /**
         * Called when a snapshot was taken.
         * @param filenames names of the snapshots taken.
         */
        public void onSnapshotTaken(List<String> filenames);

        /**
         * Called when a video clip was taken/recorded.
         * @param filename the file the clip was stored into
         * @param patient patient name used
         */
        public void onVideoClipTaken(String filename, String patient);
        
        /**
         * Requested for photo from the server.
         */
        public void onAskPhoto();
        
        /**
         * Called when freeze has changed value. 
         * @param value new freeze status. True if the stream is frozen.
         */
        public void onStatusFreeze(boolean value);
        
        /**
         * Called when recording status has changed. 
         * @param seconds Seconds remaining in recording. Zero when not recording.
         */
        public void onStatusRecording(int seconds);
        
        
        /**
         * Called when the current display changes
         * @param value Index of the selected display.
         */
        public void onStatusSwitchDisplay(int value);


        
        /**
         * Called when Video streaming status changes.
         * @param value New video streaming status.
         */
        public void onStatusVideoStream(int value);

        /**
         * Generic command from the stream client to the camera server
         * @param serialNumber Serial number for the destination camera
         * @param command Generic command string
         * @param arguments list of (string) arguments to the command
         */
        public void onGenericCommand(String serialNumber, String command, List<String> arguments);
    }
    
    /**
     * The listener may be null. In that case, inbound requests are still answered but no callbacks
     * run.
     */
    public StreamProcessServerConnection(Listener listener) {
        setListener(listener);
    }
    
    public StreamProcessServerConnection() {
        this(null);
    }

    public void setListener(Listener listener) {
    	m_listener = listener;
    }
    
    /**
     * The base class gets the bearer before the listener is told, so onStreamConnected runs after
     * the bearer is set, on the thread that calls this method.
     */
    @Override
    public void setConnectedBearer(IBearer b) {
        super.setConnectedBearer(b);
        
        if (m_listener != null) {
            m_listener.onStreamConnected();
        }
    }
    
    //========= Server client commands =========

    /**
     * Send client request to start streaming.
     * @param unitName Unit name of the camera
     * @param cameraSerial Serial number of the camera
     * @param firmwareVersion Firmware version of the camera
     * @throws IOException
     */
    public void requestStart(String unitName, String cameraSerial, String firmwareVersion) throws IOException {
        // Command 1 carries three typed values in a fixed order: unit name, serial number and
        // firmware version.
        JsonArray arguments = new JsonArray();
        arguments.add(JsonParts.createValue("unit-name", unitName));
        arguments.add(JsonParts.createValue("serial-number", cameraSerial));
        arguments.add(JsonParts.createValue("firmware-version", firmwareVersion));
        enqueue(new JsonRequest(1, arguments));
    }
    
    /**
     * Send client request to close connection.
     */
    public void requestClose() throws IOException {
        // The flag is set before enqueue, so it stays true even if sending the close request
        // throws.
        m_closeRequested = true;
        enqueue(new JsonRequest(6));       
    }

    /**
     * Send client request to freeze video stream.
     */
    public void requestFreezeOn() throws IOException {
        enqueue(new JsonRequest(4));       
    }

    /**
     * Send client request to thaw video stream.
     */
    public void requestFreezeOff() throws IOException {
        enqueue(new JsonRequest(5));       
    }

    /**
     * Send client request to take photo.
     */
    public void requestPhoto() throws IOException {
        enqueue(new JsonRequest(3));       
    }

    /**
     * Send client request to start recording.
     */
    public void requestStartRecording() throws IOException {
        enqueue(new JsonRequest(8));       
    }

    /**
     * Send client request to stop recording.
     */
    public void requestStopRecording() throws IOException {
        enqueue(new JsonRequest(9));       
    }
    
    /**
     * Send client request when patient has changed.
     * @param patient The new patient, or null if none selected.
     * @throws IOException 
     */
    public void requestPatientChanged(String patient) throws IOException {
        // With a patient, command 12 carries one generic-argument. With null it is sent with no
        // arguments, so the receiver sees an empty argument list rather than a null string.
        if (patient != null) {
            enqueue(new JsonRequest(12, JsonParts.createJsonArray("generic-argument",
                    Arrays.asList(patient))));
        } else {
            enqueue(new JsonRequest(12));
        }
    }
    
    /**
     * Send mode request.
     * @param modeValue Requested mode as string.
     * @throws IOException 
     */
    public void requestMode(String modeValue) throws IOException {
        // Command 14 and requestNextMode's command 16 share the same payload shape: a single
        // generic-argument holding the mode string.
        enqueue(new JsonRequest(14, JsonParts.createJsonArray("generic-argument",
                Arrays.asList(modeValue))));
    }

    /**
     * Send next mode request.
     * @param modeValue Requested mode as string.
     * @throws IOException 
     */
    public void requestNextMode(String modeValue) throws IOException {
        enqueue(new JsonRequest(16, JsonParts.createJsonArray("generic-argument",
                Arrays.asList(modeValue))));
    }
    
    /**
     * Request generic command without arguments.
     * @param command command string to send.
     * @throws IOException
     */
    public void requestGenericCommand(String command) throws IOException {
        // Passes null arguments, so the command is sent without any argument values.
        requestGenericCommand(command, null);
    }

    /**
     * Request generic command.
     * @param command command string to send.
     * @param arguments arguments to add. 
     * @throws IOException
     */
    public void requestGenericCommand(String command, List<String> arguments) throws IOException {
        // Passes null as the serial number to the three-argument form, so no destination camera is
        // named.
        requestGenericCommand(null, command, arguments);
    }

    /**
     * Send camera URL configuartion to server. 
     * @param config
     */
    public void requestSendUrlConfiguration(SourceUrlConfiguration config) {
        // Command 17 carries a single "source-url-configuration" value holding the JSON form of
        // the configuration object.
        JsonArray arguments = new JsonArray();
        arguments.add(JsonParts.createValue("source-url-configuration",
                JsonSourceUrlConfiguration.toJson(config)));
        enqueue(new JsonRequest(17, arguments));
    }

    /**
     * Only notifies the listener, on whichever thread calls close. Nothing else is torn down in
     * this method.
     */
    @Override
    public void closeConnection() throws IOException {
        if (m_listener != null) {
        	m_listener.onStreamDisconnected();
        }
    }
    
    
    public boolean isCloseRequested() {
        return m_closeRequested;
    }

    /**
     * Reads the command number and every generic-argument string once, then dispatches on the
     * number. The finally block always replies with the command plus 700, even for unknown
     * commands or when handling throws. For example, status request 52 is answered with 752.
     */
    protected void handleInboundRequest(JsonRequest jsonRequest) {
        int command = jsonRequest.getCommand();
        // All cases use this shared list except 13, which reparses the raw values because it needs
        // the typed fields as well.
        List<String> arguments = JsonParts.readStringValues("generic-argument", jsonRequest.getValues());
        
        try { 
	        switch (command) {
	        case 7:
	            if (m_listener != null) {
	            	m_listener.onSnapshotTaken(arguments);
	            }
	            break;
	        
	        case 10:
	            // Arguments: file name and optionally patient
	            String filename = arguments.isEmpty() ? null : arguments.get(0);
	            // The patient is read only when there are exactly two arguments. One argument or
	            // three arguments both give null, and an empty list also makes the filename null.
	            String patient = (arguments.size() == 2) ? arguments.get(1) : null;
	            if (m_listener != null) {
	                m_listener.onVideoClipTaken(filename, patient);
	            }
	            break;
	        
	        case 15:
	            if (m_listener != null) {
	            	m_listener.onAskPhoto();
	            }
	            break;
	        
	        case 13:
	            handleGenericCommandRequest(jsonRequest);
	            break;

	        case 54:
	            // An empty argument list gives 0. A non-numeric value makes parseInt throw; the
	            // catch below logs it, the listener is not called, and the response is still sent.
	            int status = arguments.isEmpty() ? 0 : Integer.parseInt(arguments.get(0));
	            if (m_listener != null) {
	            	m_listener.onStatusVideoStream(status);
	            }
	            break;
	        
	        case 51:
	            // Boolean.parseBoolean never throws. Any text other than "true", in any letter
	            // case, gives false.
	            boolean freeze = arguments.isEmpty() ? false : Boolean.parseBoolean(arguments.get(0));
	            if (m_listener != null) {
	            	m_listener.onStatusFreeze(freeze);
	            }
	            break;
	        
	        case 52:
	            int recordingLeft = arguments.isEmpty() ? 0 : Integer.parseInt(arguments.get(0));
	            if (m_listener != null) {
	            	m_listener.onStatusRecording(recordingLeft);
	            }
	            break;
	            
	        case 53:
	            // The empty default here is 1, while the other integer statuses default to 0.
	            int currentDisplay = arguments.isEmpty() ? 1 : Integer.parseInt(arguments.get(0));
	            if (m_listener != null) {
	            	m_listener.onStatusSwitchDisplay(currentDisplay);
	            }
	            break;
	            
            // Unknown commands are only logged at debug level, but the finally block still
            // acknowledges them.
            default:
                logger.debug("Unknown inbound stream command " + command);
            }
        } catch (Exception e) {
            // Exceptions thrown from inside listener callbacks are also caught here, so a failing
            // listener never stops the response from being sent.
            logger.debug("Error handling request: " + e.toString(), e);
        } finally {
            try {
                sendResponse(new JsonResponse(command + 700));
            } catch (IOException e) {
                logger.debug("Error sending response: " + e.toString(), e);
            }
        }        
    }

    /**
     * Handle a JSON response.  
     * @param jsonResponse
     */
    protected void handleInboundResponse(JsonResponse jsonResponse) {
        // Responses ignored
    }
   
    /**
     * Parse a generic command request and call the Listener.
     * @param jsonRequest
     */
    protected void handleGenericCommandRequest(JsonRequest jsonRequest) {
        // Scans each value object and sorts it by its type field. Repeated generic-command or
        // serial-number entries overwrite one another, so the last one wins. Generic arguments are
        // collected in order, and unknown types are skipped.
        String command = null;
        String serialNumber = null;
        List<String> arguments = new ArrayList<String>();
        
        JsonArray values = jsonRequest.getValues();
        for (JsonElement elem : values) {
            // A value that is not a JSON object throws here. The caller's catch handles it, and
            // the response is still sent.
            JsonObject obj = elem.getAsJsonObject();
            String type = JsonParts.readType(obj, "");
            if (type.equals("generic-command")) {
                command = JsonParts.readStringValue(obj, null);
            } else if (type.equals("serial-number")) {
                serialNumber = JsonParts.readStringValue(obj, null);
            } else if (type.equals("generic-argument")) {
                arguments.add(JsonParts.readStringValue(obj, null));
            }
        }
        
        // Both a serial number and a command are required. If either is missing, a warning is
        // logged and the listener is not called, though the caller still sends its response.
        if (serialNumber == null) {
            logger.warn("Invalid camera serial number for generic command");
            return;
        }

        if (command == null) {
            logger.warn("Invalid command name for generic command");
            return;
        }

        if (m_listener != null) {
            m_listener.onGenericCommand(serialNumber, command, arguments);
        }
    }
}
