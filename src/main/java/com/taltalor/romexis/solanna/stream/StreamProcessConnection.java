/*
 * Defines the shared vocabulary of the stream process protocol: the value type tags and integer
 * command codes used by both ends. It also provides helpers that build generic-command requests,
 * generic-command responses, and requests whose string payload is tagged generic-argument. Each
 * response code is its request code plus 700, so 13 is answered by 713 and 51 by 751. Subclasses
 * decide how inbound requests and responses are handled.
 */
package com.taltalor.romexis.solanna.stream;

import com.google.gson.JsonArray;
import com.taltalor.romexis.jsonmessage.JsonParts;
import com.taltalor.romexis.jsonmessage.JsonRequest;
import com.taltalor.romexis.jsonmessage.JsonResponse;
import com.taltalor.romexis.jsontcp.AbstractProcessConnection;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class StreamProcessConnection extends AbstractProcessConnection {

    private static final Logger logger =
            LogManager.getLogger(StreamProcessConnection.class);

    // Request types:
    public static final String GENERIC_COMMAND_TYPE = "generic-command";
    public static final String GENERIC_ARGUMENT_TYPE = "generic-argument";
    public static final String SERIAL_NUMBER_TYPE = "serial-number";
    public static final String FIRMWARE_VERSION_TYPE = "firmware-version";
    public static final String UNIT_NAME_TYPE = "unit-name";
    /**
     * Marks the value holding a source URL configuration object. The client handler finds it by
     * exact string match with equals.
     */
    public static final String SOURCE_URL_CONFIGURATION_TYPE = "source-url-configuration";

    // Requests:
    public static final int SOLANNA_START_REQUEST = 1;
    /**
     * Codes 2 to 9 have no dedicated inbound case in the client, so they reach its listener as
     * plain commands with a null argument.
     */
    public static final int SOLANNA_STOP_REQUEST = 2;
    public static final int SOLANNA_PHOTO_REQUEST = 3;
    public static final int SOLANNA_FREEZE_ON_REQUEST = 4;
    public static final int SOLANNA_FREEZE_OFF_REQUEST = 5;
    public static final int SOLANNA_CLOSE_REQUEST = 6;
    public static final int SOLANNA_PHOTO_TAKEN = 7;
    public static final int SOLANNA_START_RECORDING_REQUEST = 8;
    public static final int SOLANNA_STOP_RECORDING_REQUEST = 9;
    public static final int SOLANNA_VIDEO_CLIP_TAKEN = 10;
    /**
     * Code 11 is not assigned among these constants.
     */
    public static final int SOLANNA_PATIENT_CHANGED_REQUEST = 12;
    public static final int SOLANNA_GENERIC_COMMAND_REQUEST = 13;
    public static final int SOLANNA_MODE_REQUEST = 14;
    public static final int SOLANNA_ASK_PHOTO_REQUEST = 15;
    public static final int SOLANNA_NEXTMODE_REQUEST = 16;
    public static final int SOLANNA_SEND_URL_CONFIGURATION_REQUEST = 17;

    // Status messages:
    public static final int SOLANNA_STATUS_FREEZE_REQUEST = 51;
    /**
     * Status messages use codes in the 50 range. Video stream status, 54, has no matching response
     * constant here.
     */
    public static final int SOLANNA_STATUS_RECORDING_REQUEST = 52;
    public static final int SOLANNA_STATUS_SWITCH_DISPLAY_REQUEST = 53;
    public static final int SOLANNA_STATUS_VIDEO_STREAM_REQUEST = 54;

    // Responses:
    public static final int SOLANNA_START_RESPONSE = 701;
    public static final int SOLANNA_STOP_RESPONSE = 702;
    public static final int SOLANNA_PHOTO_RESPONSE = 703;
    public static final int SOLANNA_FREEZE_ON_RESPONSE = 704;
    public static final int SOLANNA_FREEZE_OFF_RESPONSE = 705;
    public static final int SOLANNA_CLOSE_RESPONSE = 706;
    public static final int SOLANNA_PHOTO_TAKEN_RESPONSE = 707;
    public static final int SOLANNA_START_RECORDING_RESPONSE = 708;
    public static final int SOLANNA_STOP_RECORDING_RESPONSE = 709;
    public static final int SOLANNA_VIDEO_CLIP_TAKEN_RESPONSE = 710;
    public static final int SOLANNA_PATIENT_CHANGED_RESPONSE = 712;
    public static final int SOLANNA_GENERIC_COMMAND_RESPONSE = 713;
    public static final int SOLANNA_MODE_RESPONSE = 714;
    public static final int SOLANNA_ASK_PHOTO_RESPONSE = 715;
    public static final int SOLANNA_NEXTMODE_RESPONSE = 716;
    public static final int SOLANNA_SEND_URL_CONFIGURATION_RESPONSE = 717;

    // Status message responses:
    public static final int SOLANNA_STATUS_FREEZE_RESPONSE = 751;
    public static final int SOLANNA_STATUS_RECORDING_RESPONSE = 752;
    public static final int SOLANNA_STATUS_SWITCH_DISPLAY_RESPONSE = 753;


    protected void requestGenericCommand(String serialNumber,
            String commandName, List<String> arguments) throws IOException {
        JsonArray a = new JsonArray();
        // Values are added in a fixed order: the serial number only when non-empty, then the
        // command name, then each argument tagged generic-argument. For an empty serial, name x
        // and arguments a and b, the array is generic-command x, generic-argument a,
        // generic-argument b.
        if (serialNumber != null && serialNumber.isEmpty() == false) {
            a.add(JsonParts.createValue(SERIAL_NUMBER_TYPE, serialNumber));
        }
        a.add(JsonParts.createValue(GENERIC_COMMAND_TYPE, commandName));
        JsonArray args = JsonParts.createJsonArray(GENERIC_ARGUMENT_TYPE, arguments);
        a.addAll(args);
        logger.trace("Enqueue generic command: " + commandName);
        // Queued through enqueue rather than sent directly like the responses.
        enqueue(new JsonRequest(SOLANNA_GENERIC_COMMAND_REQUEST, a));
    }

    public void sendGenericCommandResponse() throws IOException {
        sendResponse(new JsonResponse(SOLANNA_GENERIC_COMMAND_RESPONSE));
    }
    
    protected JsonRequest createRequest(int command, List<String> payload) {
        // Tags every payload string as generic-argument, so receivers tell the values apart only
        // by their position.
        return new JsonRequest(command,
                JsonParts.createJsonArray(GENERIC_ARGUMENT_TYPE, payload));
    }

    protected JsonRequest createRequest(int command) {
        // A request carrying only the command code, for messages without a payload.
        return new JsonRequest(command);
    }
}
