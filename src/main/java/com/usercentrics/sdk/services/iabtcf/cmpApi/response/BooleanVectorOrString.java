/*
 * Either a map from string keys to Boolean flags or a single string, wrapped so one field can hold
 * both forms; callers tell them apart with instanceof and read getValue.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response;

import java.util.Map;



import org.jetbrains.annotations.NotNull;

public abstract class BooleanVectorOrString {

    public static final class MapStringBool extends BooleanVectorOrString {

        @NotNull
        private final Map<java.lang.String, Boolean> value;

        public MapStringBool(@NotNull Map<java.lang.String, Boolean> value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final Map<java.lang.String, Boolean> getValue() {
            return this.value;
        }
    }

    private BooleanVectorOrString() {
    }

    public BooleanVectorOrString(Object marker) {
        this();
    }

    /**
     * Named String, so inside this class an unqualified String means this nested type, which is
     * why the map key and this field spell out java.lang.String.
     */
    public static final class String extends BooleanVectorOrString {

        @NotNull
        private final java.lang.String value;

        public String(@NotNull java.lang.String value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final java.lang.String getValue() {
            return this.value;
        }
    }
}
