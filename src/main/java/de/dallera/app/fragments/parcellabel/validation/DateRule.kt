/*
 * Validates a day.month.year text in two stages. The inherited pattern check fixes the shape, then
 * a lenient calendar tests whether the numbers form a real date from 1900 up to now. Empty or null
 * input yields no error.
 */
package de.dallera.app.fragments.parcellabel.validation

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.regex.Matcher

class DateRule(name: String) : RegexRule(name, """\d{1,2}\.\d{1,2}\.\d{4}""") {

    override fun doCreateErrorMessage(name: String, matcher: Matcher?): String {
        return "$name sollte z.B. so aussehen: 09.06.1989"
    }

    override fun getErrorMessage(s: String?): String? {

        if (s.isNullOrEmpty()) {
            return null
        }

        val superMessage = super.getErrorMessage(s)

        if (superMessage == null) {
            // syntax is fine, now for the date

            val dateParts = s.split(Regex("""\.""")).dropLastWhile { it.isEmpty() }.toTypedArray()
            val dayOfMonth = dateParts[0].toInt()
            // Calendar months count from zero, so "09" becomes 8.
            val month = dateParts[1].toInt() - 1
            val year = dateParts[2].toInt()

            val calendar = GregorianCalendar.getInstance()
            calendar.clear()
            // Lenient mode rolls overflowing fields over instead of throwing, so a changed field
            // exposes them: 31.02.2019 becomes 3 March (3 ≠ 31), and 01.13.2019 becomes January
            // 2020 (month 0 ≠ 12).
            calendar.isLenient = true

            calendar.set(year, month, dayOfMonth)

            return when {
                // hur hur, 30. februar 2019, aber Gehirne an. :P
                calendar.get(Calendar.DAY_OF_MONTH) != dayOfMonth ->
                    "So viele Tage besitzt dieser Monat nicht."

                calendar.get(Calendar.MONTH) != month ->
                    "Diesen Monat gibt es nicht."

                calendar.get(Calendar.YEAR) < 1900 ->
                    "$name liegt zu weit in der Vergangenheit."

                // Calendar is Comparable, so this compares against the current moment; today's
                // date, cleared to midnight, passes.
                calendar > GregorianCalendar.getInstance() ->
                    "$name liegt in der Zukunft."

                else -> superMessage
            }
        }

        return superMessage
    }
}
