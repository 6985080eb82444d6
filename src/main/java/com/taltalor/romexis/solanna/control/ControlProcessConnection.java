/*
 * Base class for both ends of the control connection over the JSON process connection. It defines
 * the numeric request codes and their response codes. Each response code is its request code plus
 * 700: for example, shutdown request 5 is answered with 705. It also defines the value type tags
 * and the JSON keys used in message values, and builds the value array that answers a version
 * handshake.
 */
package com.taltalor.romexis.solanna.control;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltalor.romexis.jsonmessage.JsonParts;
import com.taltalor.romexis.jsontcp.AbstractProcessConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ControlProcessConnection extends AbstractProcessConnection {
   private static final Logger  logger             = LogManager.getLogger(ControlProcessConnection.class);
   
   /**
    * A version handshake carries one value with this type tag and the data "001".
    */
   public static final    String         INIT_VERSION_TYPE               = "version-tag";
   public static final    String         INIT_VERSION_DATA               = "001";
   /**
    * Generic commands carry the command under this tag and each argument under the argument tag,
    * after a serial-number value.
    */
   public static final    String         GENERIC_COMMAND_TYPE            = "generic-command";
   public static final    String         GENERIC_ARGUMENT_TYPE           = "generic-argument";
   public static final    String         SERIAL_NUMBER_TYPE              = "serial-number";

   // control request command codes
   public static final    int            SOLANNA_ADD_UNIT_REQUEST        =   1;
   public static final    int            SOLANNA_UPDATE_UNIT_REQUEST     =   2;
   public static final    int            SOLANNA_REMOVE_UNIT_REQUEST     =   3;
   public static final    int            SOLANNA_UNIT_LIST_REQUEST       =   4;
   public static final    int            SOLANNA_CONTROL_SHUTDOWN_REQUEST =  5;
   public static final    int            SOLANNA_CONTROL_INIT_VERSION_REQUEST = 6;
   public static final    int            SOLANNA_CONTROL_START_DISCOVERY_REQUEST = 7;
   public static final    int            SOLANNA_CONTROL_STOP_DISCOVERY_REQUEST  = 8;
   public static final    int            SOLANNA_CREDENTIALS_LIST_REQUEST  = 9;
   public static final    int            SOLANNA_GENERIC_COMMAND_REQUEST   = 10;
   public static final    int            SOLANNA_CONFIGURATION_CHANGED_REQUEST = 11;
   
   // control response command codes
   public static final    int            SOLANNA_ADD_UNIT_RESPONSE        = 701;
   public static final    int            SOLANNA_UPDATE_UNIT_RESPONSE     = 702;
   public static final    int            SOLANNA_REMOVE_UNIT_RESPONSE     = 703;
   public static final    int            SOLANNA_UNIT_LIST_RESPONSE       = 704;
   public static final    int            SOLANNA_CONTROL_SHUTDOWN_RESPONSE       = 705;
   public static final    int            SOLANNA_CONTROL_INIT_VERSION_RESPONSE   = 706;
   public static final    int            SOLANNA_CONTROL_START_DISCOVERY_RESPONSE = 707;
   public static final    int            SOLANNA_CONTROL_STOP_DISCOVERY_RESPONSE  = 708;
   public static final    int            SOLANNA_CREDENTIALS_LIST_RESPONSE  = 709;
   public static final    int            SOLANNA_GENERIC_COMMAND_RESPONSE   = 710;
   public static final    int            SOLANNA_CONFIGURATION_CHANGED_RESPONSE  = 711;
   
   /**
    * These three keys name the fields of each credentials entry in a credentials list response.
    */
   protected static final String        KEY_DEVICE_NAME                 = "deviceName";
   protected static final String        KEY_USERNAME                    = "username";
   protected static final String        KEY_PASSWORD                    = "password";
   
   /**
    * Type tag that wraps each credentials object, one value per device.
    */
   protected static final String        TYPE_ONVIF_CREDENTIALS          = "onvif-credentials";
   
   /**
    * Builds a fresh array holding only the version value. The server connection sends it in reply
    * to an init-version request.
    */
   protected JsonArray createInitVersionValues() {
      JsonArray values = new JsonArray();

      JsonObject value = JsonParts.createValue(INIT_VERSION_TYPE, INIT_VERSION_DATA);
      
      values.add(value);
      return values;
   }
}
