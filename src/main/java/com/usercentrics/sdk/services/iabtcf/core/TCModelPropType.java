/*
 * Tagged union of the value kinds a TC model property can take: boolean, date, int, ID set,
 * string, string-or-number, or purpose restriction map. Each nested final variant wraps one value
 * set at construction and returns it from getValue, so callers pick the kind with instanceof and
 * then read the typed value.
 */
package com.usercentrics.sdk.services.iabtcf.core;

import com.soywiz.klock.DateTime;

import app.tcf.restrictions.IntIdSet;
import app.tcf.restrictions.RestrictionMap;


import org.jetbrains.annotations.NotNull;

public abstract class TCModelPropType {

    public static final class Boolean extends TCModelPropType {
        /**
         * Primitive, so this variant and Int can never hold null, unlike the object-valued
         * variants.
         */
        private final boolean value;

        public Boolean(boolean value) {
            super(null);
            this.value = value;
        }

        public final boolean getValue() {
            return this.value;
        }
    }

    public static final class Date extends TCModelPropType {

        @NotNull
        private final DateTime value;

        /**
         * The one-argument constructor is private; outside code builds a Date through the
         * two-argument form, whose marker is ignored.
         */
        private Date(DateTime value) {
            super(null);
            this.value = value;
        }

        public Date(DateTime value, Object marker) {
            this(value);
        }

        @NotNull
        public final DateTime getValue() {
            return this.value;
        }
    }

    public static final class Int extends TCModelPropType {
        private final int value;

        public Int(int value) {
            super(null);
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }
    }

    public static final class Vector extends TCModelPropType {

        @NotNull
        private final IntIdSet value;

        public Vector(@NotNull IntIdSet value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final IntIdSet getValue() {
            return this.value;
        }
    }

    private TCModelPropType() {
    }

    public TCModelPropType(Object marker) {
        this();
    }

    /**
     * Named String, so fields in this file that mean text spell out java.lang.String.
     */
    public static final class String extends TCModelPropType {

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

    /**
     * Wraps the core StringOrNumber union, so a caller unwraps twice: first this variant, then its
     * Int or String case.
     */
    public static final class StringOrNumber extends TCModelPropType {

        @NotNull
        private final com.usercentrics.sdk.services.iabtcf.core.StringOrNumber value;

        public StringOrNumber(@NotNull com.usercentrics.sdk.services.iabtcf.core.StringOrNumber value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final com.usercentrics.sdk.services.iabtcf.core.StringOrNumber getValue() {
            return this.value;
        }
    }

    public static final class PurposeRestrictionVector extends TCModelPropType {

        @NotNull
        private final RestrictionMap value;

        /**
         * Stores the given RestrictionMap reference itself, without copying.
         */
        public PurposeRestrictionVector(@NotNull RestrictionMap value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final RestrictionMap getValue() {
            return this.value;
        }
    }
}
