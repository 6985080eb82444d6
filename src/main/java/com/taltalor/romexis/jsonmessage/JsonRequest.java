/*
 * A request from one camera process to the other: a command code and its values.
 */
package com.taltalor.romexis.jsonmessage;

import com.google.gson.JsonArray;

public class JsonRequest extends JsonMessage {
    static final String KIND = "request";

    public JsonRequest(int command) {
        this(command, null);
    }

    public JsonRequest(int command, JsonArray values) {
        super(command, values);
    }

    @Override
    protected String kind() {
        return KIND;
    }
}
