package com.brareno.auth.request.api.model;

import com.google.gson.JsonObject;

/**
 * Holds a JSON object as it came, for models whose shape is not fixed; PPGsonManager fills it.
 */
public class JsonObjectWrapper {
    private JsonObject jsonObject;

    public JsonObjectWrapper() {
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
