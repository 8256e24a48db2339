/*
 * Checks one text field against an ordered list of rules and shows the outcome on its
 * TextInputLayout. Rules are added with addRule. getErrorMessage runs them in the order they were
 * added on the current text, so isValid and updateErrorLabel always agree. activate enables the
 * layout and sets a flag callers can read, and notifyError only runs the stored callback.
 */
package de.dallera.app.fragments.parcellabel.validation;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EditTextValidator {
    private final EditText editText;
    /**
     * Set only by activate and never cleared in this class.
     */
    private boolean isActivated;
    private final Function0<Unit> onError;
    private final TextInputLayout textInputLayout;
    private final ArrayList<AbstractValidationRule> validationRules;

    public EditTextValidator(EditText editText, TextInputLayout textInputLayout, Function0<Unit> onError) {
        this.editText = editText;
        this.textInputLayout = textInputLayout;
        this.onError = onError;
        this.validationRules = new ArrayList<>();
    }

    /** Without an error callback: one that does nothing is used. */
    public EditTextValidator(EditText editText, TextInputLayout textInputLayout) {
        this(editText, textInputLayout, () -> Unit.INSTANCE);
    }

    // Bit 2 of mask set means no error callback was given: use one that does nothing.
    public EditTextValidator(EditText editText, TextInputLayout textInputLayout, Function0 onError, int mask, Object marker) {
        this(editText, textInputLayout, (mask & 4) != 0 ? () -> Unit.INSTANCE : onError);
    }

    public final EditText getEditText() {
        return this.editText;
    }

    public final Function0<Unit> getOnError() {
        return this.onError;
    }

    public final boolean isValid() {
        return getErrorMessage() == null;
    }

    public final void activate() {
        this.textInputLayout.setEnabled(true);
        this.isActivated = true;
    }

    public final void addRule(AbstractValidationRule rule) {
        this.validationRules.add(rule);
    }

    public final boolean isActivated() {
        return this.isActivated;
    }

    /**
     * With no rules every input is valid. When two rules fail, only the message of the one added
     * first is returned.
     */
    public final String getErrorMessage() {
        String input = this.editText.getText().toString();
        for (AbstractValidationRule rule : this.validationRules) {
            String errorMessage = rule.getErrorMessage(input);
            if (errorMessage != null) {
                return errorMessage;
            }
        }
        return null;
    }

    public final void notifyError() {
        this.onError.invoke();
    }

    public final void updateErrorLabel() {
        String errorMessage = getErrorMessage();
        if (errorMessage != null) {
            this.textInputLayout.setError(errorMessage);
            // The selected state follows the error: it is set while a message shows and cleared
            // otherwise.
            this.editText.setSelected(true);
            return;
        }
        this.textInputLayout.setError((CharSequence) null);
        this.editText.setSelected(false);
    }
}
