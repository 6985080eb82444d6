/*
 * The answer to a request: by convention the request's command code plus 700, and its values.
 */
package com.taltalor.romexis.jsonmessage;

import com.google.gson.JsonArray;

public class JsonResponse extends JsonMessage {
    static final String KIND = "response";

    public JsonResponse(int command) {
        this(command, null);
    }

    public JsonResponse(int command, JsonArray values) {
        super(command, values);
    }

    @Override
    protected String kind() {
        return KIND;
    }
}
