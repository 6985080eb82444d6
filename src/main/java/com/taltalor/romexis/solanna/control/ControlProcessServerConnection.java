/*
 * Server end of the control link. When a client connects, it tells the listener. Unit add, update,
 * remove and list requests are decoded into Camera objects and passed to the listener with their
 * request code. The connection answers version and credentials requests itself, the credentials
 * from a map the listener supplies. It can also push shutdown, configuration-changed and
 * generic-command requests to the client. Of the client's responses, only generic-command
 * responses are dispatched, to a handler hook that does nothing here.
 */
package com.taltalor.romexis.solanna.control;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltalor.romexis.jsoncamera.JsonCamera;
import com.taltalor.romexis.jsonmessage.JsonParts;
import com.taltalor.romexis.jsonmessage.JsonRequest;
import com.taltalor.romexis.jsonmessage.JsonResponse;
import com.taltalor.romexis.jsontcp.IBearer;
import com.taltalor.romexis.solanna.camera.Camera;
import com.taltalor.romexis.solanna.camera.Credentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// server side TCP control connection; passes inbound control requests to its Listener
public class ControlProcessServerConnection extends ControlProcessConnection  {
   private static final Logger  logger             = LogManager.getLogger(ControlProcessServerConnection.class);
   
   
   /**
    * setConnectedBearer and closeConnection skip their callbacks while this is null.
    */
   protected       Listener            m_listener                 = null;
   
   public ControlProcessServerConnection() {
      this(null);
   }
   
   /**
    * onControlCommand receives the original request code, so one callback can tell the four unit
    * requests apart. onRequestCredentialsMap maps device names to credentials.
    */
   public interface Listener {
     void onControlCommand(int command, List<Camera> devices);
     Map<String,Credentials> onRequestCredentialsMap();
     void onControlConnected();
     void onControlDisconnected();
   }
   
   public ControlProcessServerConnection(Listener listener) {
      super();
      
      setListener(listener);
   }

   public void setListener(Listener listener) {
      m_listener = listener;
   }
   
   @Override
   public void setConnectedBearer(IBearer bearer) {
      // The bearer is stored by the parent before the listener hears of the connection.
      super.setConnectedBearer(bearer);

      if(m_listener != null) {
         m_listener.onControlConnected();
      }
   }
   
   public void requestControlShutdown() throws IOException {
      // Shutdown and configuration-changed requests are sent with no values.
      enqueue(new JsonRequest(SOLANNA_CONTROL_SHUTDOWN_REQUEST));
   }
   
   public void requestConfigurationChanged() throws IOException {
      enqueue(new JsonRequest(SOLANNA_CONFIGURATION_CHANGED_REQUEST));
   }
   
   /**
    * Values go out in this order: the serial number, then the command, then whatever
    * createJsonArray builds from the arguments under the generic-argument tag.
    */
   public void requestGenericCommand(String serialNumber, String commandValue, List<String> arguments) throws IOException {
       JsonArray values = new JsonArray();
       JsonObject value = JsonParts.createValue(SERIAL_NUMBER_TYPE, serialNumber);
       values.add(value);
      
       value = JsonParts.createValue(GENERIC_COMMAND_TYPE, commandValue);
       values.add(value);

       JsonArray args = JsonParts.createJsonArray(GENERIC_ARGUMENT_TYPE, arguments);
       values.addAll(args);

       enqueue(new JsonRequest(SOLANNA_GENERIC_COMMAND_REQUEST, values));
   }

   /**
    * Each map entry becomes one onvif-credentials value with deviceName, username and password. An
    * empty map sends an empty array, and a null Credentials value throws NullPointerException.
    */
   public void sendCredentialsListResponse(Map<String,Credentials> map) throws IOException {
      JsonArray values = new JsonArray();

      for (Map.Entry<String,Credentials> entry : map.entrySet()) {
         JsonObject object = new JsonObject();
         
         object.addProperty(KEY_DEVICE_NAME, entry.getKey());
         object.addProperty(KEY_USERNAME, entry.getValue().getUsername());
         object.addProperty(KEY_PASSWORD, entry.getValue().getPassword());
         
         JsonObject value = JsonParts.createValue(TYPE_ONVIF_CREDENTIALS, object);
         
         values.add(value);
      }
      
      sendResponse(new JsonResponse(SOLANNA_CREDENTIALS_LIST_RESPONSE, values));
   }
   /**
    * Sends a response that has only a command code and no values.
    */
   public void sendResponse(int command       ) throws IOException { sendResponse(new JsonResponse(command)); }
   
   @Override
   protected void handleInboundRequest(JsonRequest jsonRequest) {
      int                command        = jsonRequest.getCommand();
      JsonArray          values         = jsonRequest.getValues();
      
      try {
         switch(command) {
            // The three empty cases fall through into the list case, so all four unit requests
            // share the same camera decoding.
            case SOLANNA_ADD_UNIT_REQUEST: {
            }
            case SOLANNA_UPDATE_UNIT_REQUEST: {
            }
            case SOLANNA_REMOVE_UNIT_REQUEST: {
            }
            case SOLANNA_UNIT_LIST_REQUEST: {
               List<Camera> devices = new ArrayList<Camera>();
               
               if(values != null) {
                  for(JsonElement e : values) {
                     // Each value must be a JSON object, and any camera that fromJson returns as
                     // null is skipped.
                     JsonObject json = e.getAsJsonObject();
                     
                     Camera camera = JsonCamera.fromJson(json);
                     
                     if(camera != null) {
                        devices.add(camera);
                     }
                  }
               }
               
               m_listener.onControlCommand(command, devices);
               break;
            }
            case SOLANNA_CONTROL_INIT_VERSION_REQUEST: {
               sendResponse(new JsonResponse(SOLANNA_CONTROL_INIT_VERSION_RESPONSE, createInitVersionValues()));
               break;
            }
            case SOLANNA_CREDENTIALS_LIST_REQUEST: {
               Map<String,Credentials> map = m_listener.onRequestCredentialsMap();
               
               sendCredentialsListResponse(map);
               break;
            }
            
            default: {
               logger.debug("Unknown request command, ignoring: " + command);
               break;
            }
         }
      }
      catch(IOException e) {
         logger.debug("Error sending response: " + e.toString());
      }
   }

   @Override
   protected void handleInboundResponse(JsonResponse jsonResponse) {
      int command = jsonResponse.getCommand();

      switch (command) {
         case SOLANNA_GENERIC_COMMAND_RESPONSE: {
            handleInboundGenericCommandResponse(jsonResponse);
            break;
         }
         default: {
            logger.warn("Unknown response type " + command + ", ignoring");
         }
      }
   }

   /**
    * Empty hook for subclasses that need the generic-command result.
    */
   protected void handleInboundGenericCommandResponse(JsonResponse jsonResponse) {
   }

   @Override
   public void closeConnection() throws IOException {
      if(m_listener != null) {
         m_listener.onControlDisconnected();
      }
   }
}
