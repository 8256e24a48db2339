/*
 * Converts an object or a JSON string into a HashMap with String keys, and Gson's default mapping
 * chooses the value types. The object form serializes the value first and then parses that JSON
 * back, so the top level must be a JSON object.
 */
package de.dallera.app.models.gson;

import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Json converters to a [HashMap] of [String] keys and any values.
 */


public final class GsonUtilKt {

    public static final <T> HashMap<String, Object> toJsonMap(Gson gson, T value) {
        Object fromJson = gson.fromJson(gson.toJson(value), new TypeToken<HashMap<String, T>>() {
        }.getType());
        return (HashMap) fromJson;
    }

    public static final HashMap<String, Object> toJsonMap(Gson gson, String json) {
        Object fromJson = gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        return (HashMap) fromJson;
    }
}
