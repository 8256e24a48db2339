/*
 * A value that is either a primitive int or a string, held in one of two nested final variants;
 * the stateless base is built through the marker constructor, which the variants call with null
 * and which ignores its argument.
 */
package com.usercentrics.sdk.services.iabtcf.core;



import org.jetbrains.annotations.NotNull;

public abstract class StringOrNumber {

    public static final class Int extends StringOrNumber {
        private final int value;

        public Int(int value) {
            super(null);
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }
    }

    private StringOrNumber() {
    }

    public StringOrNumber(Object marker) {
        this();
    }

    public static final class String extends StringOrNumber {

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
