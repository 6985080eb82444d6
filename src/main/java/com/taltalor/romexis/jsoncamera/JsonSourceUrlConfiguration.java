/*
 * A source URL configuration held in its JSON form, an object of name to URL entries. The JSON is
 * kept whole, so toJson gives back everything that was read, entries of other shapes included.
 */
package com.taltalor.romexis.jsoncamera;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.taltalor.romexis.solanna.camera.SourceUrlConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonSourceUrlConfiguration implements SourceUrlConfiguration {
    protected final JsonObject m_json;

    protected JsonSourceUrlConfiguration(JsonObject json) {
        m_json = json;
    }

    /** Null for null or for text that is not a JSON object. */
    public static JsonSourceUrlConfiguration fromJsonString(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? new JsonSourceUrlConfiguration(e.getAsJsonObject()) : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static JsonSourceUrlConfiguration fromJson(JsonObject json) {
        return new JsonSourceUrlConfiguration(json.deepCopy());
    }

    public static JsonObject toJson(SourceUrlConfiguration configuration) {
        if (configuration instanceof JsonSourceUrlConfiguration) {
            return ((JsonSourceUrlConfiguration) configuration).m_json.deepCopy();
        }
        JsonObject result = new JsonObject();
        configuration.getUrls().forEach(result::addProperty);
        return result;
    }

    @Override
    public Map<String, String> getUrls() {
        Map<String, String> urls = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : m_json.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                urls.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return urls;
    }
}
