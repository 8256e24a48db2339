/*
 * Base rule that reports an error when the whole text does not match the pattern; subclasses
 * change the wording through doCreateErrorMessage. Null input yields no error.
 */
package de.dallera.app.fragments.parcellabel.validation

import java.util.regex.Matcher
import java.util.regex.Pattern

open class RegexRule(
    protected val names: String,
    protected val regex: String
) : AbstractValidationRule(names) {

    protected open fun doCreateErrorMessage(name: String, matcher: Matcher? = null): String {
        return "$name hat ein falsches Format"
    }

    override fun getErrorMessage(s: String?): String? {
        if (s != null && !s.matches(regex.toRegex())) {
            val matcher = Pattern.compile(regex).matcher(s)
            // An override receives the matcher only when some substring still matches the pattern;
            // otherwise it gets null.
            return if (matcher.find()) {
                doCreateErrorMessage(names, matcher)
            } else {
                doCreateErrorMessage(names)
            }
        }

        return null
    }
}
