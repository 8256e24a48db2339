/*
 * Maps consent service names to a fixed set of enum constants, each holding a key string. The by
 * lookup resolves a name back to its constant by comparing it against each constant's key in
 * declaration order.
 */
package de.dallera.app.usercentrics;

import kotlin.jvm.internal.Intrinsics;

public enum ConsentService {
    caldalin("Mapp Intelligence"), crashlytics("Crashlytics"), adition("Adition");

    /*
     * Instance Attributes
     */

    private final String key;

    /*
     * Constructors
     */

    ConsentService(String key) {
        this.key = key;
    }

    /*
     * Other Members
     */

    public static final Companion Companion = new Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static ConsentService by(String name) {
        return Companion.by(name);
    }

    public static final class Companion {
        /*
         * Constructors
         */

        private Companion() {
            super();
        }

        /*
         * Public Methods
         */

        public final ConsentService by(String name) {
            // Matching compares against getKey, not the constant name, so passing the text
            // "caldalin" returns null because that constant's key is different text. A null name
            // also falls through every branch and returns null.
            ConsentService service = null;

            if (Intrinsics.areEqual(name, ConsentService.caldalin.getKey())) {
                service = ConsentService.caldalin;
            } else if (Intrinsics.areEqual(name, ConsentService.crashlytics.getKey())) {
                service = ConsentService.crashlytics;
            } else if (Intrinsics.areEqual(name, ConsentService.adition.getKey())) {
                service = ConsentService.adition;
            }

            return service;
        }
    }

    /*
     * Accessors
     */

    public final String getKey() {
        return key;
    }
}
