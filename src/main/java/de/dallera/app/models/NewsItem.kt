/*
 * One news message whose stored start and end values are converted to epoch milliseconds each time
 * they are read.
 */
package de.dallera.app.models

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

data class NewsItem(
    var id: Int = 0,
    var title : String?  = null,
    var message : String? = null,
    var url : String? = null,

) : Serializable{

    /**
     * These sit in the class body, so the generated equals, hashCode, toString and copy ignore
     * them.
     */
    var isRead: Boolean = false
    var endDate : Long = 0
        get() = parseAPIv2Date(field)

    var startDate : Long = 0
        get() = parseAPIv2Date(field)

    // Values below 30000000 are yyyyMMdd dates rather than epoch milliseconds
    private fun parseAPIv2Date(v: Long): Long {
        // For example, 1700000000000 is not below the threshold and is returned as is, and a value
        // that fails to parse is also returned unchanged.
        return if (v < 30_000_000) {
            try {

                DATE_FORMAT.parse(v.toString())?.time ?: v
            } catch (_: ParseException) {
                v
            }
        } else {
            v
        }
    }

    companion object {
        private const val serialVersionUID = 1L
        private val DATE_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.GERMANY)
    }

}
