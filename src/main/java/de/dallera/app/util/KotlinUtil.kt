package de.dallera.app.util

import android.content.res.Resources
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import de.dallera.app.models.Utils

fun convert(
    value: Int,
    from: TimeUnit,
    to: TimeUnit
): Int {
    // The Long result is narrowed with toInt, which keeps only the low 32 bits when it is out of
    // Int range.
    return to.convert(value.toLong(), from).toInt()
}

/**
 * Disables this view
 */
fun View.disable() {
    isEnabled = false
}

/**
 * Enables this View
 */
fun View.enable() {
    isEnabled = true
}

/**
 * Formats the Date using [SimpleDateFormat], by default for the [Locale.GERMANY]
 */
fun Date.format(pattern: String, locale: Locale = Locale.GERMANY): String {
    // A new SimpleDateFormat is made on each call, so no instance is shared between threads.
    return SimpleDateFormat(pattern, locale).format(this)
}

/**
 * Returns the String in [key] parsed to a date as [SimpleDateFormat] or
 * null if there is no String for [key]
 * @param key access the Bundle Map (see [getString])
 * @param dateFormat format the given string (see [SimpleDateFormat])
 */
fun Bundle.getDate(key: String, dateFormat: String): Date? {
    // Returns null only when the key is missing. An unparsable string makes parse throw
    // ParseException.
    return getString(key)?.parse(dateFormat)
}

/**
 * Replaces the URL spans of the text with clickable spans that pass the URL to [onClicked]
 */
fun TextView.handleUrlClicks(onClicked: ((String) -> Unit)? = null) {
    // Span positions are read from this builder, and the builder replaces the view's text at the
    // end.
    val strBuilder = SpannableStringBuilder.valueOf(this.text)
    val urls = strBuilder.getSpans(0, strBuilder.length, URLSpan::class.java)
    for (urlSpan: URLSpan in urls) {
        val span: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClicked?.invoke(urlSpan.url)
            }
        }
        strBuilder.setSpan(
            span,
            strBuilder.getSpanStart(urlSpan),
            strBuilder.getSpanEnd(urlSpan),
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The URLSpan is removed so a tap runs only onClicked and not the URLSpan's own click
        // handling. With a null onClicked, taps on links do nothing.
        strBuilder.removeSpan(urlSpan)
    }
    this.text = strBuilder
    // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan.
    this.movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Shows or hides the [View] based on [value].
 * `true` equals [View.hide]
 * `false` equals [View.show]
 */
fun View.hidden(value: Boolean) {
    // GONE also frees the view's layout space.
    if (value) hide()
    else show()
}

/**
 * Hides the [View] from view and interaction.
 */
fun View.hide(){
    this.visibility = View.GONE
}

/**
 * Returns whether the view is currently visible
 * @return true if [View.getVisibility] equals [View.VISIBLE]
 */
fun View.isVisible(): Boolean = this.visibility == View.VISIBLE

/**
 * Returns whether the Date is older than the given time
 * @param hours const in hours
 * @return date + hours < now
 */
fun Date.olderThan(hours: Double): Boolean {
    val futureMillis = this.time + DateUtil.hoursToMillis(hours)
    val nowMillis = System.currentTimeMillis()
    // Example: a date 3 hours old with hours = 2.0 gives true. An exact match gives false.
    return futureMillis < nowMillis
}

/**
 * Returns whether the Date is older than the another Date
 * @param other Date to compare
 */
fun Date.olderThan(other: Date?): Boolean {
    // A null other and equal times both give false.
    return other?.let { this.time < it.time } ?: false
}

/**
 * Parses the String using [SimpleDateFormat] and a given format, by default for the [Locale.GERMANY];
 * null when it does not parse
 */
fun String.parse(pattern: String, locale: Locale = Locale.GERMANY): Date? {
    return SimpleDateFormat(pattern, locale).parse(this, java.text.ParsePosition(0))
}

/**
 * A secure version of [Log.d]. It ensures that the message is never sent via Logcat
 * @param tag String to tag the log
 * @param message String message
 */
fun secureLog(tag: String, message: String) {
    // message is never written; only the placeholder reaches Logcat.
    Log.d(tag, "<< omitted message >>")
}

/**
 * Shows the [View] again if it was hidden before or simply disables the flag `View.Gone`
 */
fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * Converts integer to dp value based on display metrics.
 */
fun toDp(px: Int): Int {
    // The result is truncated: 5 px at density 2.0 gives 2 dp. System resources are used, not an
    // app context.
    return (px / Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * Converts integer to pixel value based on display metrics.
 */
fun toPx(dp: Int): Int {
    // 3 dp at density 1.5 gives 4 px, because 4.5 is truncated.
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * Extracts a unified value for the weekday of this date
 */
fun Date.weekday(): String = weekday(this)

/**
 * Extracts a unified value for the weekday (translated if possible)
 * If the date is null, "--" is returned instead.
 */
fun Date.weekday(date: Date?): String {
    // "EE" gives the short weekday (German by default), which is uppercased and has a trailing dot
    // removed, so "Mo." becomes "MO".
    return date?.let { it.format("EE").toUpperCase(Locale.getDefault()).removeSuffix(".") } ?: "--"
}

/**
 * Plain-function forms of [View.hide], [View.show], [View.enable] and [View.disable], as the
 * fragments and view holders call them.
 */
@JvmName("hideView")
fun hide(view: View) = view.hide()

@JvmName("showView")
fun show(view: View) = view.show()

@JvmName("enableView")
fun enable(view: View) = view.enable()

@JvmName("disableView")
fun disable(view: View) = view.disable()

/**
 * Returns this value, or fails with an AssertionError when it is null (see [Utils.nonNull]).
 */
fun <T : Any> T?.nonNull(): T = Utils.nonNull(this)!!
