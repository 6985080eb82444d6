/*
 * Builds and reads the typed values carried by requests and responses: each value is an object
 * {"type": ..., "value": ...} whose value is a string or an object.
 */
package com.taltalor.romexis.jsonmessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class JsonParts {
    public static final String KEY_TYPE = "type";
    public static final String KEY_VALUE = "value";

    public static JsonObject createValue(String type, String value) {
        JsonObject result = new JsonObject();
        result.addProperty(KEY_TYPE, type);
        result.addProperty(KEY_VALUE, value);
        return result;
    }

    public static JsonObject createValue(String type, JsonObject value) {
        JsonObject result = new JsonObject();
        result.addProperty(KEY_TYPE, type);
        result.add(KEY_VALUE, value);
        return result;
    }

    /** One value of the type for each string; a null list gives an empty array. */
    public static JsonArray createJsonArray(String type, List<String> values) {
        JsonArray result = new JsonArray();
        if (values != null) {
            for (String value : values) {
                result.add(createValue(type, value));
            }
        }
        return result;
    }

    /** The string values of the given type, in order; a null array gives an empty list. */
    public static List<String> readStringValues(String type, JsonArray values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            for (JsonElement e : values) {
                if (e.isJsonObject() && type.equals(readType(e.getAsJsonObject(), null))) {
                    result.add(readStringValue(e.getAsJsonObject(), null));
                }
            }
        }
        return result;
    }

    public static String readType(JsonObject value, String defaultType) {
        JsonElement e = value.get(KEY_TYPE);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : defaultType;
    }

    public static String readStringValue(JsonObject value, String defaultValue) {
        JsonElement e = value.get(KEY_VALUE);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : defaultValue;
    }

    public static JsonObject readObjectValue(JsonObject value, JsonObject defaultValue) {
        JsonElement e = value.get(KEY_VALUE);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : defaultValue;
    }
}
