/*
 * The stream-process side of the JSON command connection. It turns inbound requests into calls on
 * a single Listener and offers typed methods that either send responses or enqueue new requests
 * and status messages. Replies go through the base sendResponse with the response code matching
 * the request. Notifications such as photo taken or status changes are built with createRequest,
 * which tags every string argument as generic-argument, and go through enqueue. Connection and
 * disconnection are reported to the same listener. While no listener is set, every inbound request
 * is dropped without any reply.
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
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamProcessClientConnection extends StreamProcessConnection {

    /**
     * Receiver of everything the connection decodes. Commands without a dedicated callback, such
     * as stop, photo, freeze or recording requests, arrive through onStreamCommand with their raw
     * command code.
     */
    public static interface Listener {

        public void onStreamCommand(int command, String genericArgument);

        public void onStreamConnected();

        public void onStreamDisconnected();

        public void onPatientChanged(String patientId);

        public void onStartRequest(String unitName, String serialNumber, String version);

        public void onSourceUrlConfiguration(SourceUrlConfiguration configuration);
    }


    private static final Logger logger =
            LogManager.getLogger(StreamProcessClientConnection.class);

    /**
     * May be null. handleInboundRequest and the connection callbacks check for null; the
     * individual inbound handlers rely on handleInboundRequest having already done so.
     */
    protected Listener m_listener;


    public StreamProcessClientConnection(Listener listener) {
        setListener(listener);
    }


    public StreamProcessClientConnection() {
        this(null);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }


    /**
     * Each of these replies carries only a response code, which is the request code plus 700, and
     * no values.
     */
    public void sendStartResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_START_RESPONSE));
    }

    public void sendStopResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_STOP_RESPONSE));
    }

    public void sendFreezeOnResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_FREEZE_ON_RESPONSE));
    }

    public void sendFreezeOffResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_FREEZE_OFF_RESPONSE));
    }

    public void sendPhotoResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_PHOTO_RESPONSE));
    }

    public void sendCloseResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_CLOSE_RESPONSE));
    }

    public void sendStartRecordingResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_START_RECORDING_RESPONSE));
    }

    public void sendStopRecordingResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_STOP_RECORDING_RESPONSE));
    }

    /**
     * Only the file name is sent. The parent and snapshot URL are accepted but not transmitted,
     * which gives the method the same parameters as SnapshotTaker.Listener.snapshotTaken.
     */
    public void sendSnapshotTaken(
                SnapshotTaker parent, String snapshotUrl,
                String filename) throws IOException {
        enqueue(createRequest(SOLANNA_PHOTO_TAKEN,
                Arrays.asList(filename)));
    }

    /**
     * Arguments go out in this order, file name then patient, each tagged generic-argument, so a
     * receiver has to read them by position.
     */
    public void sendVideoClipTaken(String filename, String patient) throws IOException {
        enqueue(createRequest(SOLANNA_VIDEO_CLIP_TAKEN,
                Arrays.asList(filename, patient)));
    }

    public void sendAskPhotoRequest() throws IOException {
        enqueue(createRequest(SOLANNA_ASK_PHOTO_REQUEST));
    }

    /**
     * Delegates to the base class, which puts the serial number first only when it is non-empty.
     */
    public void sendGenericCommandRequest(
            String serialNumber, String commandName,
            List<String> arguments) throws IOException {
        requestGenericCommand(serialNumber, commandName, arguments);
    }

    public void sendPatientChangedResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_PATIENT_CHANGED_RESPONSE));
    }

    public void sendModeResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_MODE_RESPONSE));
    }

    public void sendNextModeResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_NEXTMODE_RESPONSE));
    }

    public void sendSourceUrlConfigurationResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_SEND_URL_CONFIGURATION_RESPONSE));
    }

    /**
     * Status messages are sent as requests, not responses, and carry their value as text: freeze
     * becomes true or false, and numbers use their decimal form.
     */
    public void sendStatusFreeze(boolean freeze) throws IOException {
        enqueue(createRequest(SOLANNA_STATUS_FREEZE_REQUEST,
                Arrays.asList(Boolean.toString(freeze))));
    }

    public void sendStatusRecording(int secondsLeft) throws IOException {
        enqueue(createRequest(SOLANNA_STATUS_RECORDING_REQUEST,
                Arrays.asList(Integer.toString(secondsLeft))));
    }

    public void sendStatusSwitchDisplay(int currentDisplay) throws IOException {
        enqueue(createRequest(SOLANNA_STATUS_SWITCH_DISPLAY_REQUEST,
                Arrays.asList(Integer.toString(currentDisplay))));
    }

    public void sendStatusVideoStream(int streamStatus) throws IOException {
        enqueue(createRequest(SOLANNA_STATUS_VIDEO_STREAM_REQUEST,
                Arrays.asList(Integer.toString(streamStatus))));
    }

    @Override
    public void setConnectedBearer(IBearer b) {
        // The base class handles the bearer before the listener hears of the connection.
        super.setConnectedBearer(b);
        if (m_listener != null) {
            m_listener.onStreamConnected();
        }
    }

    @Override
    public void closeConnection() throws IOException {
        // Only tells the listener; with no listener set, the call has no effect.
        if (m_listener !=  null) {
            m_listener.onStreamDisconnected();
        }
    }

    @Override
    protected void handleInboundRequest(JsonRequest jsonRequest) {
        if (m_listener == null) {
            return;
        }
        int command = jsonRequest.getCommand();
        // Routes by command code. Mode and next-mode share one handler. Any code without a case,
        // including stop, photo, freeze and recording requests, reaches the listener through the
        // unknown-command path with a null argument.
        switch (command) {
        case SOLANNA_START_REQUEST:
            handleInboundStartRequest(jsonRequest);
            break;
        case SOLANNA_PATIENT_CHANGED_REQUEST:
            handleInboundPatientChangedRequest(jsonRequest);
            break;
        case SOLANNA_GENERIC_COMMAND_REQUEST:
            handleInboundGenericCommandRequest(jsonRequest);
            break;
        case SOLANNA_MODE_REQUEST:
        case SOLANNA_NEXTMODE_REQUEST:
            handleInboundModeRequest(jsonRequest);
            break;
        case SOLANNA_SEND_URL_CONFIGURATION_REQUEST:
            handleInboundSourceUrlConfigurationRequest(jsonRequest);
            break;
        default:
            handleInboundUnknownCommandRequest(jsonRequest);
            break;
        }
    }

    protected void handleInboundGenericCommandRequest(JsonRequest jsonRequest) {
        int command = jsonRequest.getCommand();
        // The listener gets the generic command code and the first generic-command value, which
        // requestGenericCommand fills with the command name. The serial number and the arguments
        // are not passed on.
        List<String> arguments = JsonParts.readStringValues(
                GENERIC_COMMAND_TYPE, jsonRequest.getValues());
        if (arguments.size() > 0) {
            m_listener.onStreamCommand(command, arguments.get(0));
        }
        else {
            m_listener.onStreamCommand(command, null);
        }
        
    }
    
    protected void handleInboundModeRequest(JsonRequest jsonRequest) {
        // Mode and next-mode keep their own command codes, so the listener can tell them apart.
        // Only the first generic-argument value is passed, or null when there is none.
        int command = jsonRequest.getCommand();
        List<String> arguments = JsonParts.readStringValues(
                GENERIC_ARGUMENT_TYPE, jsonRequest.getValues());
        if (arguments.size() > 0) {
            m_listener.onStreamCommand(command, arguments.get(0));
        }
        else {
            m_listener.onStreamCommand(command, null);
        }
    }
    
    protected void handleInboundUnknownCommandRequest(JsonRequest jsonRequest) {
        int command = jsonRequest.getCommand();
        // Passes the raw code with a null argument, leaving it to the listener to decide which
        // codes it understands.
        m_listener.onStreamCommand(command, null);
    }

    protected void handleInboundPatientChangedRequest(JsonRequest jsonRequest) {
        String patient = null;
        // The patient id is the first generic-argument value; when there is none, the listener is
        // told null.
        List<String> arguments = JsonParts.readStringValues(
                GENERIC_ARGUMENT_TYPE, jsonRequest.getValues());
        if (arguments.size() > 0) {
            patient = arguments.get(0);
        }
        m_listener.onPatientChanged(patient);
    }

    protected void handleInboundSourceUrlConfigurationRequest(JsonRequest jsonRequest) {
        SourceUrlConfiguration urlConfiguration = null;
        JsonObject urlConfigurationJson = null;
        // The request variable should contain just one argument, but go
        // through arguments in case that changes:
        JsonArray values = jsonRequest.getValues();
        // Each value must be a JSON object, because Gson's getAsJsonObject throws otherwise.
        // Values with another type tag are skipped, and if several match, the last one wins.
        for (JsonElement elem : values) {
            JsonObject obj = elem.getAsJsonObject();
            String type = JsonParts.readType(obj, "");
            if (type.equals(SOURCE_URL_CONFIGURATION_TYPE)) {
                urlConfigurationJson = JsonParts.readObjectValue(obj, null);
            }
        }
        // Convert JSON value to source url configuration:
        if (urlConfigurationJson != null) {
            urlConfiguration = JsonSourceUrlConfiguration.fromJson(urlConfigurationJson);
        }
        // Inform our listener:
        m_listener.onSourceUrlConfiguration(urlConfiguration);
    }

    protected void handleInboundStartRequest(JsonRequest jsonRequest) {
        // Missing fields fall back to Default for the unit name and serial, and to an empty
        // firmware version. Only the first value of each type is used.
        String unitName = "Default";
        String cameraSerial = "Default";
        String firmwareVersion = "";
        JsonArray arguments = jsonRequest.getValues();
        List<String> names = JsonParts.readStringValues(UNIT_NAME_TYPE, arguments);
        List<String> serials = JsonParts.readStringValues(SERIAL_NUMBER_TYPE, arguments);
        List<String> firmwares = JsonParts.readStringValues(FIRMWARE_VERSION_TYPE, arguments);
        if (names.size() > 0) {
            unitName = names.get(0);
        }
        if (serials.size() > 0) {
            cameraSerial = serials.get(0);
        }
        if (firmwares.size() > 0) {
            firmwareVersion = firmwares.get(0);
        }
        m_listener.onStartRequest(unitName, cameraSerial, firmwareVersion);
    }

    /**
     * Inbound responses are ignored on this side.
     */
    @Override
    protected void handleInboundResponse(JsonResponse jsonResponse) {
    }
}
