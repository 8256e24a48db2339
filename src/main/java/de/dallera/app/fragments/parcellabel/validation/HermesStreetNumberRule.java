/*
 * A regex rule for house numbers with one pattern per country, picked through the austria and
 * germany factories, and an error text built from the field name. The German pattern takes a bare
 * number, or a number followed by a range or fraction such as 12-14 or 3/1, or by letters such as
 * 7a or 7 a-c. The Austrian pattern takes a number, an optional word character, and up to three
 * more parts after a dot, comma, hyphen, space or slash, such as 5/2/7.
 */
package de.dallera.app.fragments.parcellabel.validation;

import java.util.regex.Matcher;


public final class HermesStreetNumberRule extends RegexRule {
    private static final String HERMES_STREET_HOUSE_NUMBER_AUT = "\\d+\\w?([.,\\- \\/]\\w+)?([.,\\- \\/]\\d+)?([.,\\- \\/]\\d+)?$";
    private static final String HERMES_STREET_HOUSE_NUMBER_GER = "(\\d+(?:[a-zA-Z]*\\s*(-|\\/|\\.)\\s*\\d+\\s*[a-zA-Z]*|\\s*[a-zA-Z](?:\\s*-\\s*[a-zA-Z])?)?)$";
    public static final Companion Companion = new Companion(null);

    /** Static forms of the companion's factories, as Kotlin callers use them. */
    public static HermesStreetNumberRule austria(String name) {
        return Companion.austria(name);
    }

    public static HermesStreetNumberRule germany(String name) {
        return Companion.germany(name);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }

        public final HermesStreetNumberRule austria(String name) {
            return new HermesStreetNumberRule(name, HermesStreetNumberRule.HERMES_STREET_HOUSE_NUMBER_AUT);
        }

        public final HermesStreetNumberRule germany(String name) {
            return new HermesStreetNumberRule(name, HermesStreetNumberRule.HERMES_STREET_HOUSE_NUMBER_GER);
        }
    }

    public HermesStreetNumberRule(String name, String regex) {
        super(name, regex);
    }

    /**
     * The matcher is ignored, so both countries give the same message.
     */
    @Override
    protected String doCreateErrorMessage(String name, Matcher matcher) {
        return name + " ist ung\u00fcltig.";
    }
}
