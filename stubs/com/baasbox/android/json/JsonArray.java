// Stand-in for com.baasbox.android.json.JsonArray (BaasBox client): the JSON array the BaasBox
// stand-in carries; nothing of it leaves the app.
package com.baasbox.android.json;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonArray {
    final ArrayList<Object> values = new ArrayList<>();

    /** Appends value (a string, number, boolean, JsonObject or JsonArray); returns this array. */
    public JsonArray add(Object value) {
        values.add(value);
        return this;
    }

    @Override
    public String toString() {
        return new Gson().toJson(plain(this));
    }

    /** value with JsonObject/JsonArray turned into maps and lists, as Gson writes them. */
    static Object plain(Object value) {
        if (value instanceof JsonObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JsonObject) value).values.entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof JsonArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : ((JsonArray) value).values) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
    }
}
