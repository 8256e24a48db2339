/*
 * Validates an email address. The inherited check requires every character to come from the given
 * character set. The text must then hold exactly one @, with a non-empty part after it that
 * contains a dot not at its start. Empty or null input yields no error.
 */
package de.dallera.app.fragments.parcellabel.validation

class EmailRule(name: String, regex: String) :
    RegexRule(name, """[${regex}]*""") {

    override fun getErrorMessage(s: String?): String? {

        if (s.isNullOrEmpty()) {
            return null
        }

        val superMessage = super.getErrorMessage(s)

        if (superMessage == null && s != null) {
            val emailParts = s.split(Regex("@")).dropLastWhile { it.isEmpty() }.toTypedArray()
            val emailExists = s.contains("@")
            val emailMultipleTimes = s.indexOf("@") != s.lastIndexOf("@")
            return when {
                !emailExists ->
                    "$name besitzt kein @ Zeichen"

                emailMultipleTimes ->
                    "$name besitzt zu viele @ Zeichen"

                emailParts.size == 1 ->
                    "$name besitzt keine gültige Domain"

                emailParts.size == 2 && (!emailParts[1].contains(".") || (emailParts[1].indexOf(".") == 0)) ->
                    "$name besitzt keinen Provider"

                else -> superMessage
            }
        }

        return superMessage
    }
}
