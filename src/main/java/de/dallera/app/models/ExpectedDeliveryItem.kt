/*
 * Holds an expected delivery date and time window read by Gson and turns them into display strings
 * through Android string resources. parsedDate reads the date string as dd.MM.yyyy on every access
 * and feeds the weekday and short-date getters. An item built with isLoading shows a loading text
 * instead of its data. Because isLoading is transient, Gson and Java serialization skip it.
 */
package de.dallera.app.models

import android.content.res.Resources
import com.google.gson.annotations.SerializedName
import de.dallera.app.R
import de.dallera.app.util.weekday
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class ExpectedDeliveryItem(
    @SerializedName("expectedDate") var date: String? = null,
    @SerializedName("expectedTimeEarliest") private var timeEarliest: String? = null,
    @SerializedName("expectedTimeLatest") private var timeLatest: String? = null,
    @SerializedName("fixedDateOfDelivery") private var fixed: Boolean = false,
    @Transient var isLoading: Boolean = false
) : Serializable {

    /**
     * The backing value is never read; the getter recomputes from parsedDate on every access and
     * returns "--" when the date is missing or cannot be parsed.
     */
    var expectedWeekday: String = "--"
        get() = parsedDate?.let { it.weekday() } ?: "--"

    /**
     * The same applies here: the getter returns "--.--" when there is no parsed date.
     */
    var shortDate: String = "--.--"
        get() = parsedDate?.let { SHORT_DATE_PATTERN.format(it) } ?: "--.--"

    constructor(isLoading: Boolean) : this() {
        this.isLoading = isLoading
    }

    /**
     * A new formatter is built on each access; when parsing fails the result stays null.
     */
    private val parsedDate: Date?
        get() {
            var result: Date? = null
            if (date != null) {
                val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                try {
                    result = dateFormat.parse(date ?: "")
                } catch (e: ParseException) {
                    // Ignore a date that cannot be parsed.
                }

            }
            return result
        }

    /**
     * Checks run in order: the loading text comes first; otherwise a date alone is shown as raw
     * text. With both times set, it shows date and window, or the window only when there is no
     * date. A null or empty result falls back to the unknown text.
     */
    fun getDescription(resources: Resources): String {
        if (isLoading) {
            return resources.getString(R.string.tracking_label_expected_delivery_loading)
        }

        var description: String? = null
        if (date != null) {
            description = date
        }

        if (timeEarliest != null && timeLatest != null) {
            description = if (description != null) {
                resources.getString(R.string.tracking_label_expected_delivery_date_time, date, timeEarliest, timeLatest)
            } else {
                resources.getString(R.string.tracking_label_expected_delivery_time_only, timeEarliest, timeLatest)
            }
        }

        if (description == null || description.isEmpty()) {
            description = resources.getString(R.string.tracking_expected_delivery_unknown)
        }
        return description!!
    }

    fun getLabel(resources: Resources): String {
        // The fixed flag chooses between the fixed-date and estimated-date labels.
        return resources.getString(if (fixed) R.string.tracking_label_fixed_delivery_date else R.string.tracking_label_estimated_delivery_date)
    }

    fun getShortDescription(resources: Resources): String? {
        // Returns null unless both time bounds are set.
        return if (timeEarliest != null && timeLatest != null) {
            resources.getString(R.string.tracking_label_expected_delivery_time_only, timeEarliest, timeLatest)
        } else {
            null
        }
    }

    fun isEmpty(): Boolean {
        // isLoading is not checked, so a loading placeholder with no data counts as empty.
        return date == null && timeEarliest == null && timeLatest == null && !fixed
    }

    fun setTimeEarliest(timeEarliest: String?) {
        this.timeEarliest = timeEarliest
    }

    fun setTimeLatest(timeLatest: String?) {
        this.timeLatest = timeLatest
    }

    fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    companion object {

        /**
         * Formats day and month only, e.g. a date read from "05.03.2024" is shown as "05.03".
         */
        private val SHORT_DATE_PATTERN = SimpleDateFormat("dd.MM", Locale.GERMANY)
    }
}
