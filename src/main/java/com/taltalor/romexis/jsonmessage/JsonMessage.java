/*
 * Common form of requests and responses between the camera processes: a kind ("request" or
 * "response"), a command code and a list of typed values, sent as one JSON object.
 */
package com.taltalor.romexis.jsonmessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class JsonMessage {
    public static final String KEY_KIND = "kind";
    public static final String KEY_COMMAND = "command";
    public static final String KEY_VALUES = "values";

    private final int m_command;
    private final JsonArray m_values;

    protected JsonMessage(int command, JsonArray values) {
        m_command = command;
        m_values = values != null ? values : new JsonArray();
    }

    public int getCommand() {
        return m_command;
    }

    /** Never null; empty when the message carries no values. */
    public JsonArray getValues() {
        return m_values;
    }

    protected abstract String kind();

    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty(KEY_KIND, kind());
        result.addProperty(KEY_COMMAND, m_command);
        result.add(KEY_VALUES, m_values);
        return result;
    }

    /** A request or response from its JSON form, or null when the kind is unknown. */
    public static JsonMessage fromJson(JsonObject json) {
        int command = json.get(KEY_COMMAND).getAsInt();
        JsonElement values = json.get(KEY_VALUES);
        JsonArray array = values != null && values.isJsonArray() ? values.getAsJsonArray() : null;
        String kind = json.has(KEY_KIND) ? json.get(KEY_KIND).getAsString() : "";
        if (kind.equals(JsonRequest.KIND)) {
            return new JsonRequest(command, array);
        } else if (kind.equals(JsonResponse.KIND)) {
            return new JsonResponse(command, array);
        }
        return null;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
