/*
 * Presents camera data held in a Gson JsonObject through the Camera interface, and builds such
 * objects from any Camera. toJson wraps the output of cameraToJsonData in an envelope with a type
 * marker and a data object. fromJson checks the marker and wraps the data object. Getters read
 * m_json on every call instead of caching, so later edits to the object show up at once. Writer
 * and readers share the KEY_ constants, so renaming a key there changes both sides together.
 */
package com.taltalor.romexis.jsoncamera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltalor.romexis.firmware.AvailableFirmware;
import com.taltalor.romexis.solanna.camera.Camera;
import com.taltalor.romexis.solanna.camera.Credentials;
import com.taltalor.romexis.solanna.camera.ErrorReport;
import com.taltalor.romexis.solanna.camera.HostDentalUnit;
import com.taltalor.romexis.solanna.camera.SolannaCredentials;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class JsonCamera implements Camera {
    
    /**
     * This is the data object passed in, not a copy; asJson hands the same instance back out.
     */
    protected final JsonObject m_json;
    
    // JSON key constants
    public static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_SERIAL_NUMBER = "serialNumber";
    public static final String KEY_FIRMWARE_VERSION = "firmwareVersion";
    public static final String KEY_LAST_SEEN = "lastSeen";
    public static final String KEY_LOCATION_UNIT = "locationUnit";
    public static final String KEY_IP_ADDRESS = "ipAddress";
    public static final String KEY_STREAM_URLS = "streamUrls";
    public static final String KEY_SNAPSHOT_URLS = "snapshotUrls";
    public static final String KEY_URL = "url";
    public static final String KEY_AUTHENTICATION_ENABLED = "authenticationEnabled";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_AVAILABLE_FIRMWARE = "availableFirmware";
    public static final String KEY_CURRENT_VERSION = "currentVersion";
    public static final String KEY_AVAILABLE_VERSION = "availableVersion";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_ERROR_MESSAGE = "errorMessage";
    public static final String KEY_FAULT_CODE = "faultCode";
    public static final String KEY_FAULT_STRING = "faultString";
    public static final String KEY_ERROR_REPORT = "errorReport";
    public static final String KEY_VALUE_TYPE = "type";
    public static final String KEY_VALUE_DATA = "data";
    public static final String KEY_VALUE_TYPE_SOLANNA = "solanna";
    public static final String KEY_SOURCE_URL_CONFIGURATION = "sourceUrlConfiguration";
    
    /** Convert {'type': x, 'data': y} → JsonCamera, or null if the type is not solanna */
    public static JsonCamera fromJson(JsonObject json) {
        // A missing type key makes get return null and this line throw NullPointerException; any
        // type other than the marker yields null.
        if (!json.get(KEY_VALUE_TYPE).getAsString().equals(KEY_VALUE_TYPE_SOLANNA)) return null;
        return new JsonCamera(json.get(KEY_VALUE_DATA).getAsJsonObject());
    }
    
    /** Convert Camera → {'type': '...', 'data': {...}} */
    public static JsonObject toJson(Camera camera) {
        JsonObject result = new JsonObject();
        // Always the same marker, whatever class the camera is, so fromJson accepts any envelope
        // this method builds.
        result.addProperty(KEY_VALUE_TYPE, KEY_VALUE_TYPE_SOLANNA);
        
        JsonObject json = cameraToJsonData(camera);
        result.add(KEY_VALUE_DATA, json);
        
        return result;
    }
    
    /**
     * Convert Camera to JSON data object
     * @param camera Camera instance
     * @return JSON data object
     */
    protected static JsonObject cameraToJsonData(Camera camera) {
        JsonObject result = new JsonObject();
        result.addProperty(KEY_DEVICE_NAME, camera.getName());
        result.addProperty(KEY_SERIAL_NUMBER, camera.getSerialNumber());
        result.addProperty(KEY_FIRMWARE_VERSION, camera.getFirmwareVersion());
        // Written through dateToISO in UTC with an offset, which is the form lastSeen can parse
        // back.
        result.addProperty(KEY_LAST_SEEN, dateToISO(camera.lastSeen()));

        // Host dental unit
        HostDentalUnit hdu = camera.getHostDentalUnit();
        // The key is left out when there is no unit. JsonCamera's own getHostDentalUnit never
        // returns null, though, and Gson's addProperty stores a null serial as JSON null, which
        // the reader accepts.
        if (hdu != null) {
            result.addProperty(KEY_LOCATION_UNIT, hdu.getSerialNumber());
        }

        // IP address
        result.addProperty(KEY_IP_ADDRESS, camera.getIpAddress());

        // Authentication
        result.addProperty(KEY_AUTHENTICATION_ENABLED, camera.isAuthenticationEnabled());
        Credentials c = camera.getCredentials();
        // Username and password are written only as a pair, matching getCredentials, which needs
        // both keys.
        if (c != null) {
            result.addProperty(KEY_USERNAME, c.getUsername());
            result.addProperty(KEY_PASSWORD, c.getPassword());
        }

        // Stream/snapshot URLs
        result.add(KEY_STREAM_URLS, listToJson(camera.getStreamUrls()));
        // Each URL becomes an object with a url field; the URL getters unwrap this shape.
        result.add(KEY_SNAPSHOT_URLS, listToJson(camera.getSnapshotUrls()));

        // Available firmware
        AvailableFirmware af = camera.getAvailableFirmware();
        if (af != null) {
            JsonObject availableFirmware = new JsonObject();
            availableFirmware.addProperty(KEY_CURRENT_VERSION, af.currentVersion());
            availableFirmware.addProperty(KEY_AVAILABLE_VERSION, af.availableVersion());
            // Nested under its own key with both versions, which is the shape getAvailableFirmware
            // reads.
            result.add(KEY_AVAILABLE_FIRMWARE, availableFirmware);
        }
        
        // Error report
        ErrorReport er = camera.getErrorReport();
        if (er != null) {
            JsonObject errorReport = new JsonObject();
            errorReport.addProperty(KEY_ERROR_CODE, er.getErrorCode());
            errorReport.addProperty(KEY_ERROR_MESSAGE, er.getErrorMessage());
            errorReport.addProperty(KEY_FAULT_CODE, er.getFaultCode());
            errorReport.addProperty(KEY_FAULT_STRING, er.getFaultString());
            // Written with all four fields. Gson stores null strings as JSON null, which
            // getErrorReport treats as absent.
            result.add(KEY_ERROR_REPORT, errorReport);
        }
        
        // Source URL Configuration
        SourceUrlConfiguration suc = camera.getSourceUrlConfiguration();
        if (suc != null) {
            // Conversion of this nested section is left to JsonSourceUrlConfiguration, whose
            // fromJson getSourceUrlConfiguration uses to read it back.
            JsonObject sourceUrlConfiguration = JsonSourceUrlConfiguration.toJson(suc);
            result.add(KEY_SOURCE_URL_CONFIGURATION, sourceUrlConfiguration);
        }
        
        return result;
    }

    protected JsonCamera(JsonObject json) {
        m_json = json;
    }

    /**
     * Returns the live object, so changes made through it alter what every getter reports.
     */
    public JsonObject asJson() {
        return m_json;
    }
    
    @Override
    public String getName() {
        return m_json.get(KEY_DEVICE_NAME).getAsString();
    }

    @Override
    public List<String> getStreamUrls() {
        List<String> result = new ArrayList<>();
        // The key must be present and hold an array of objects that each carry a url string;
        // otherwise Gson throws.
        JsonArray a = m_json.get(KEY_STREAM_URLS).getAsJsonArray();
        for (JsonElement e : a) {
            result.add(e.getAsJsonObject().get(KEY_URL).getAsString());                
        }
        return result;
    }

    @Override
    public List<String> getSnapshotUrls() {
        List<String> result = new ArrayList<>();
        JsonArray a = m_json.get(KEY_SNAPSHOT_URLS).getAsJsonArray();
        for (JsonElement e : a) {
            result.add(e.getAsJsonObject().get(KEY_URL).getAsString());                
        }
        return result;
    }

    @Override
    public String getSerialNumber() {
        return m_json.get(KEY_SERIAL_NUMBER).getAsString();
    }

    @Override
    public java.util.Date lastSeen() {
        String isoDateTime = m_json.get(KEY_LAST_SEEN).getAsString();
        // ISO_DATE_TIME accepts an optional offset, but Instant.from needs one, so a value without
        // an offset throws DateTimeException here.
        TemporalAccessor ta = DateTimeFormatter.ISO_DATE_TIME.parse(isoDateTime);
        return Date.from(Instant.from(ta));
    }

    @Override
    public String getFirmwareVersion() {
        return m_json.get(KEY_FIRMWARE_VERSION).getAsString();
    }
    
    @Override
    public HostDentalUnit getHostDentalUnit() {
        // Returns a fresh object on every call, never null. Only the serial number comes from the
        // JSON, read when asked; the name is always null and the unit type always 0.
        HostDentalUnit result = new HostDentalUnit() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public String getSerialNumber() {
                JsonElement e = m_json.get(KEY_LOCATION_UNIT);
                // Absent and JSON null both map to null, so a camera written without a unit still
                // reads back.
                if (e == null || e.isJsonNull()) return null;
                return e.getAsString();
            }

            @Override
            public int getUnitType() {
                return 0;
            }
        };
        return result;
    }

    @Override
    public String getIpAddress() {
        return m_json.get(KEY_IP_ADDRESS).getAsString();
    }
    
    protected static String dateToISO(Date date) {
        // A new formatter is built on each call, since SimpleDateFormat is not safe to share
        // across threads. With XXX in UTC the offset is written as Z, so a result ends in
        // something like .123Z.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    protected static JsonArray listToJson(List<String> urlList) {
        JsonArray result = new JsonArray();
        // A null list gives an empty array, not a missing key, so the URL getters still find an
        // array. Example: a and b become [{url: a}, {url: b}].
        if (urlList != null) {
            for (String url : urlList) {
                JsonObject urlObject = new JsonObject();
                urlObject.addProperty(KEY_URL, url);
                result.add(urlObject);
            }
        }
        
        return result;
    }

    @Override
    public Credentials getCredentials() {
        // Returns null when either key is absent, so a lone username or password yields no
        // credentials.
        if (!m_json.has(KEY_USERNAME) || !m_json.has(KEY_PASSWORD)) {
            return null;
        }
        
        final String username = m_json.get(KEY_USERNAME).getAsString();
        final String password = m_json.get(KEY_PASSWORD).getAsString();
        
        if (username == null || password == null) {
            return null;
        }
        
        Credentials c = new SolannaCredentials(username, password);
        
        return c;
    }

    @Override
    public boolean isAuthenticationEnabled() {
        // Unlike credentials, this key is required: if it is missing, get returns null and the
        // call throws NullPointerException.
        return m_json.get(KEY_AUTHENTICATION_ENABLED).getAsBoolean();
    }

    @Override
    public com.taltalor.romexis.firmware.AvailableFirmware getAvailableFirmware() {
        // The section is optional as a whole, but once it is present both version keys are
        // required.
        if (!m_json.has(KEY_AVAILABLE_FIRMWARE)) return null;
        JsonObject availableData = m_json.get(KEY_AVAILABLE_FIRMWARE).getAsJsonObject();
        return new JsonAvailableFirmware(availableData.get(KEY_CURRENT_VERSION).getAsString(), availableData.get(KEY_AVAILABLE_VERSION).getAsString());
    }
    
    @Override
    public SourceUrlConfiguration getSourceUrlConfiguration() {
        final JsonElement elem = m_json.get(KEY_SOURCE_URL_CONFIGURATION);
        // The most lenient reader here: absent, JSON null or a non-object value all yield null.
        if (elem == null || elem.isJsonNull() || !elem.isJsonObject()) return null;
        return JsonSourceUrlConfiguration.fromJson(elem.getAsJsonObject());
    }

    @Override
    public ErrorReport getErrorReport() {
        if (!m_json.has(KEY_ERROR_REPORT)) return null;
        final JsonObject errorReport = m_json.get(KEY_ERROR_REPORT).getAsJsonObject();
        final JsonElement errorMessageElement = errorReport.get(KEY_ERROR_MESSAGE);
        final JsonElement faultCodeElement = errorReport.get(KEY_FAULT_CODE);
        final JsonElement faultStringElement = errorReport.get(KEY_FAULT_STRING);
        String errorMessage = null;
        String faultCode = null;
        String faultString = null;
        // Message, fault code and fault string are each optional and become null when absent or
        // JSON null.
        if (errorMessageElement != null && !errorMessageElement.isJsonNull()) {
            errorMessage = errorMessageElement.getAsString();
        }
        if (faultCodeElement != null && !faultCodeElement.isJsonNull()) {
            faultCode = faultCodeElement.getAsString();
        }
        if (faultStringElement != null && !faultStringElement.isJsonNull()) {
            faultString = faultStringElement.getAsString();
        }
        // The error code is the one required field of the report and must be readable as an int.
        return new ErrorReport(errorReport.get(KEY_ERROR_CODE).getAsInt(), 
                errorMessage, faultCode, faultString);
    }
}
