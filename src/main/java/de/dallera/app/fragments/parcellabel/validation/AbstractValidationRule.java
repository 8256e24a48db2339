/*
 * Base for named input checks: a subclass returns an error text for bad input, and null means the
 * input passes, which isValid relies on.
 */
package de.dallera.app.fragments.parcellabel.validation;

public abstract class AbstractValidationRule {
    private final String name;

    public abstract String getErrorMessage(String input);

    public AbstractValidationRule(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isValid(String input) {
        return getErrorMessage(input) == null;
    }
}
