/*
 * Checks a street entry against repeated groups. Each group is a run of letters (many accented
 * ones included), digits and punctuation, then a space, a number and optional letters, as in
 * "Hauptstraße 12a". On failure the message says the named field needs a house number.
 */
package de.dallera.app.fragments.parcellabel.validation;

import java.util.regex.Matcher;


public final class HermesStreetAndHousenumberRule extends RegexRule {
    private static final String HERMES_STREET_HOUSE_NUMBER = "([a-zA-Z0-9äöüÄÖÜß!#\\$%&'\\(\\)\\*\\+,\\-./:;<=>\\?@^\\[\\]\\\\_` ÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ]+ [\\d]+ *[a-zA-Z]*)*";
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }
    }

    public HermesStreetAndHousenumberRule(String name) {
        super(name, HERMES_STREET_HOUSE_NUMBER);
    }

    /**
     * The matcher is not read, so the text depends only on the field name.
     */
    @Override
    protected String doCreateErrorMessage(String name, Matcher matcher) {
        return name + " benötigt eine Hausnummer";
    }
}
