/*
 * Stateless listener shared by every non-password field that RegistrationFragment sets up; it only
 * acts on TextViews.
 */
package de.dallera.app.fragments.account

import android.view.View
import android.widget.TextView

import de.dallera.app.models.Utils

// Trims a field's text when it loses focus
internal object RegistrationFocusListener : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus && v is TextView) {
            val editText = v as TextView
            // Writes the result back even when the text was already trimmed.
            editText.text = Utils.trimToNonNull(editText.text)
        }
    }
}
