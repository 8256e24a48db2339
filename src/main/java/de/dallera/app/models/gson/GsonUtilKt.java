package de.dallera.app.models.gson;

import java.util.HashMap;

import k.d.f.a0.a;
import k.d.f.f;

/**
 * Json converters to a [HashMap] of [String] keys and any values.
 */


public final class GsonUtilKt {

    /**
     * Round-trips the value through JSON text, so only the fields this gson writes end up in the
     * map.
     */
    public static final <T> HashMap<String, Object> toJsonMap(f gson, T value) {
        Object fromJson = gson.l(gson.t(value), new a<HashMap<String, T>>() {
        }.getType());
        return (HashMap) fromJson;
    }

    public static final HashMap<String, Object> toJsonMap(f gson, String json) {
        Object fromJson = gson.l(json, new a<HashMap<String, Object>>() {
        }.getType());
        return (HashMap) fromJson;
    }
}
