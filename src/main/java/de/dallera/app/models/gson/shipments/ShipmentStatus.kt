/*
 * Holds one shipment tracking event (status code, date string and message) and turns it into
 * display values. The companion object maps each known status code to a progress step from 0 to 5.
 * The German message text is chosen from that step rather than from the code itself, so the step
 * and the message always agree. The instance methods pass their own id or date to these companion
 * helpers and shared formatters.
 */
package de.dallera.app.models.gson.shipments

import de.dallera.app.util.parse
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

data class ShipmentStatus(
  var id: String? = null,
  var date: String? = null,
  var message: String? = null) : Serializable {

  /**
   * Returns null when id is null or is not in any of the listed code groups.
   */
  fun calculateState(): Int? = Companion.calculateState(this.id)

  fun formattedDate(): String {
    // The date is read with HISTORY_DATE_FORMAT, and a null date or a null parse result leaves
    // parseDate null.
    val parseDate = date?.parse(HISTORY_DATE_FORMAT)
    // Date and time fall back to "--" separately, so a missing date yields "-- um -- Uhr".
    var formattedDate = if (parseDate == null) null else DATE_OUT_FORMAT.format(parseDate)
    if (formattedDate == null) formattedDate = "--"

    var formattedTime = if (parseDate == null) null else TIME_OUT_FORMAT.format(parseDate)
    if (formattedTime == null) formattedTime = "--"

    return "$formattedDate um $formattedTime Uhr"
  }

  fun messageById(): String? = Companion.messageById(this.id)

  companion object {

    // Z expects a numeric offset such as +0200 after the seconds.
    const val HISTORY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"

    // Both output formats use the JVM's default time zone, so the shown time may differ from the
    // offset in the source string.
    val TIME_OUT_FORMAT = SimpleDateFormat("HH:mm", Locale.GERMANY)
    val DATE_OUT_FORMAT = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)

    // Maps a status code to its progress step: 0 announced, 1 handed over, 2 sorted,
    // 3 in distribution center, 4 out for delivery, 5 delivered.
    fun calculateState(statusCode: String? = null): Int? {
      return when (statusCode) {
        // A code missing from every list falls through to else and also gives null, so callers
        // cannot tell an unknown code from a missing one.
        null -> null
        "0-0-0", "0-2-0", "0-3-0", "0-4-0", "0-10-0", "0-10-9" -> 0
        "30-0-9", "65-0-0", "65-0-9", "65-1-3", "65-1-9", "65-3-9", "65-4-9", "65-5-9" -> 1
        "10-0-7", "10-1-0", "10-1-7", "12-1-5", "65-2-3", "65-2-5", "65-2-8", "65-2-9", "101-1-3" -> 2
        "30-0-0", "30-10-3", "30-0-3", "30-0-6", "33-1-9", "33-2-9", "33-3-9",
        "37-1-3", "37-1-4", "37-2-3", "37-3-4", "45-0-0", "45-0-3", "45-0-9",
        "45-1-3", "45-1-5", "45-1-9", "45-2-3", "45-5-3", "45-20-3", "50-26-0",
        "50-26-9", "60-7-0", "60-7-1", "60-7-2", "60-95-2", "60-95-3", "60-95-4",
        "80-4-3", "100-0-3",
        "100-0-9", "100-1-0", "100-1-3", "100-2-0", "100-2-3", "100-2-9", "100-3-0",
        "100-3-3", "100-3-9", "100-4-3", "100-5-0", "100-5-9", "100-6-0", "100-7-0",
        "100-11-0", "100-11-3", "100-11-4", "100-16-9", "100-99-2", "100-99-3", "100-99-4" -> 3
        "50-1-0", "50-1-1", "50-1-2", "50-1-3", "50-1-9", "55-1-0", "55-1-5", "55-1-9",
        "55-2-0", "55-2-3", "55-2-4", "55-3-9", "55-4-9", "55-11-9", "55-12-9", "55-13-9",
        "55-14-9",
        "60-2-0", "60-2-3", "60-2-4", "60-2-9", "60-3-0", "60-3-1", "60-3-3", "60-3-4",
        "60-3-9", "60-4-0", "60-4-1", "60-4-3", "60-4-4", "60-5-0", "60-5-3", "60-5-4",
        "60-8-0", "60-8-4", "60-8-9", "60-9-0", "60-9-1", "60-9-2", "60-9-3", "60-9-4",
        "60-9-9", "60-11-4", "60-16-4", "60-19-9", "60-21-9", "60-23-9", "60-45-9",
        "80-2-3" -> 4
        "90-0-0", "90-0-4", "90-0-9", "90-1-0", "90-1-4", "90-1-9", "90-2-0",
        "90-2-4", "90-2-9", "90-3-8", "90-3-9", "90-4-7", "90-5-4", "90-11-9",
        "90-12-9", "90-13-9", "90-50-0", "90-50-9", "90-51-0", "90-51-9", "90-52-0",
        "90-52-9", "90-53-0", "90-53-9", "90-54-0", "90-54-9", "90-55-0", "90-55-9",
        "115-1-6", "115-1-9", "125-1-0", "125-1-7" -> 5
        else -> null
      }
    }

    fun messageById(statusCode: String? = null): String? {
      // Goes through calculateState so the text and the step cannot diverge; for example, "90-0-0"
      // maps to step 5 and therefore to the delivered message.
      return when (calculateState(statusCode)) {
        0 -> "Die Sendung wurde Hermes elektronisch angek\u00fcndigt."
        1 -> "Die Sendung wurde an Hermes \u00fcbergeben."
        2 -> "Die Sendung wurde sortiert."
        3 -> "Die Sendung befindet sich im Verteilzentrum."
        4 -> "Die Sendung befindet sich in Zustellung."
        5 -> "Die Sendung wurde zugestellt."
        else -> null
      }
    }
  }
}
