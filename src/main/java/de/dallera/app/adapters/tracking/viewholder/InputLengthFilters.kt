/*
 * A function object that turns a maximum length into a one-element InputFilter array for
 * EditText.filters.
 */
package de.dallera.app.adapters.tracking.viewholder

import android.text.InputFilter

internal object InputLengthFilters : (Int) -> Array<InputFilter> {
    override fun invoke(maxLength: Int): Array<InputFilter> {
        return arrayOf(InputFilter.LengthFilter(maxLength))
    }
}
