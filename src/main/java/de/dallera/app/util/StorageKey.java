package de.dallera.app.util;

/**
 * Defines keys for Shared Preferences and other data storage.
 */

public final class StorageKey {
    public static final Companion Companion = new Companion();

    /**
     * The application's Shared Preferences identifier.
     */
    public static final String PREFERENCE_NAME = "appData";
    /**
     * The previously used version name.
     */
    public static final String LAST_VERSION = "dalleRa_old_version_name_key";
    /**
     * The Usercentrics consent check.
     */
    public static final String CONSENT_CHECK = "usercentrics_check";

    public static final class Companion {
        /*
         * Constructors
         */

        private Companion() {
            super();
        }
    }
}
