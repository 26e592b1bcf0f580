// Stand-in for com.baasbox.android.json.JsonObject (BaasBox client): the JSON object the BaasBox
// stand-in carries; nothing of it leaves the app.
package com.baasbox.android.json;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

public class JsonObject {
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    /** Sets name to value (a string, number, boolean, JsonObject or JsonArray); returns this object. */
    public JsonObject put(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public JsonArray getArray(String name) {
        return (JsonArray) values.get(name);
    }

    /** The object as JSON text. */
    @Override
    public String toString() {
        return new Gson().toJson(JsonArray.plain(this));
    }
}
