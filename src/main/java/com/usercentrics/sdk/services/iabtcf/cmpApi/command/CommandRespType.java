/*
 * Closed set of results a command can hand to its onFinish callback: a vendor declarations object,
 * a Boolean, or a Response, each wrapping one value exposed by getValue. Callers tell the cases
 * apart with instanceof and then read the typed value.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command;



import org.jetbrains.annotations.NotNull;

public abstract class CommandRespType {

    public static final class VendorList extends CommandRespType {

        @NotNull
        private final app.consent.gvl.DeclarationsBase value;

        public VendorList(@NotNull app.consent.gvl.DeclarationsBase value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final app.consent.gvl.DeclarationsBase getValue() {
            return this.value;
        }
    }

    /**
     * Nested variants call the public marker constructor with null; the marker is ignored and only
     * delegates here.
     */
    private CommandRespType() {
    }

    public CommandRespType(Object marker) {
        this();
    }

    /**
     * Named Boolean, so its field must spell out java.lang.Boolean to avoid referring to this
     * nested class.
     */
    public static final class Boolean extends CommandRespType {

        @NotNull
        private final java.lang.Boolean value;

        public Boolean(@NotNull java.lang.Boolean value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final java.lang.Boolean getValue() {
            return this.value;
        }
    }

    public static final class Response extends CommandRespType {

        @NotNull
        private final com.usercentrics.sdk.services.iabtcf.cmpApi.response.Response value;

        public Response(@NotNull com.usercentrics.sdk.services.iabtcf.cmpApi.response.Response value) {
            super(null);
            this.value = value;
        }

        @NotNull
        public final com.usercentrics.sdk.services.iabtcf.cmpApi.response.Response getValue() {
            return this.value;
        }
    }
}
