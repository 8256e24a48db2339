/*
 * Holds purpose restrictions in one of two shapes: a flat string-to-string map, or a map from
 * string keys to inner maps of RestrictionType values. Each variant wraps one map and returns it
 * from getValue.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response;

import java.util.Map;

import app.tcf.restrictions.RestrictionType;


import org.jetbrains.annotations.NotNull;

public abstract class Restrictions {

    public static final class MapOfString extends Restrictions {

        @NotNull
        private final Map<String, String> value;

        public MapOfString(@NotNull Map<String, String> value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final Map<String, String> getValue() {
            return this.value;
        }
    }

    private Restrictions() {
    }

    public Restrictions(Object marker) {
        this();
    }

    public static final class MapOfMap extends Restrictions {

        @NotNull
        private final Map<String, Map<String, RestrictionType>> value;

        public MapOfMap(@NotNull Map<String, ? extends Map<String, ? extends RestrictionType>> value) {
            super(null);
            // The unchecked cast only drops the wildcards from the accepted type; the same map
            // object is stored, so changes made through the caller's reference show through
            // getValue.
            this.value = (Map<String, Map<String, RestrictionType>>) (Map) value;
        }

        @NotNull
        public final Map<String, Map<String, RestrictionType>> getValue() {
            return this.value;
        }
    }
}
