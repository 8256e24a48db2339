package de.dallera.app.util;

/**
 * Defines request codes used in calls to startActivityForResult.
 */
public final class RequestCode {
    public static final Companion Companion = new Companion();

    /**
     * Request code for the first-start activity, checked again when its result arrives.
     */
    public static final int firstAppStart = 1;

    public static final class Companion {
        /*
         * Constructors
         */

        private Companion() {
            super();
        }
    }
}
