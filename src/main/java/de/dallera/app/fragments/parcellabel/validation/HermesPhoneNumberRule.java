/*
 * Checks a phone number against the pattern of zero or more digits. It does not override
 * doCreateErrorMessage, so the error text is whatever RegexRule provides.
 */
package de.dallera.app.fragments.parcellabel.validation;


public final class HermesPhoneNumberRule extends RegexRule {
    private static final String HERMES_PHONE_NUMBER_REGEX = "[\\d]*";
    public static final Companion Companion = new Companion(null);

    public HermesPhoneNumberRule(String name) {
        super(name, "[\\d]*");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }
    }
}
