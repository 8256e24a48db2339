/*
 * Builds a clickable row holding a cog icon followed by a text label, and runs clickHandler when
 * the row is tapped. The init block adds the views in a fixed order, icon at child 0 and label at
 * child 1, and updateLabel relies on that order. The label's maximum width comes from
 * getTextWidth, so a long label wraps instead of pushing the row past half the padded screen
 * width.
 */
package com.usercentrics.sdk.components

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.utils.getIcon
import com.usercentrics.sdk.utils.getIntPixels

internal class TCFLink(
    private val context: Context,
    val label: String,
    val clickHandler: () -> Unit,
    private val notFirstLink: Boolean? = null
) {
    lateinit var container: FlexboxLayout
    private val textSize = Theme.smallSize
    /**
     * Declared above the init block, so it is already set when init and getTextWidth read it.
     */
    private val iconSize = context.getIntPixels( 14)

    init {
        container = FlexboxLayout(context)
        var params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.layoutParams = params
        container.flexDirection = FlexDirection.ROW
        container.alignItems = AlignItems.CENTER
        val icon = context.getIcon(iconSize, "cog")
        // The cast requires the icon from getIcon to carry LinearLayout.LayoutParams; any other
        // params type throws ClassCastException.
        val iconParams = icon.layoutParams as LinearLayout.LayoutParams
        iconParams.setMargins(0, 0, context.getIntPixels( 4), 0)
        icon.layoutParams = iconParams
        params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val labelTextView = TextView(context).apply {
            layoutParams = params
            text = label
            includeFontPadding = false
            setTypeface(Theme.fontRegular)
            setTextColor(Theme.fontColorPalette.primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
            maxWidth = getTextWidth()
        }

        container.addView(icon)
        container.addView(labelTextView)

        container.setOnClickListener { clickHandler() }
    }

    private fun getTextWidth(): Int {
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val containerPadding = context.getIntPixels( 16) * 2
        val margin = context.getIntPixels( 4)
        // A null notFirstLink counts as false. Example: on a 1080 px screen, suppose getIntPixels
        // returns 48 for 16, 12 for 4, 36 for 12 and 42 for 14. A later link then gets (1080 - 96)
        // / 2 - 36 - 42 - 12 = 402 px.
        val linkMargin = if (notFirstLink != null && notFirstLink) context.getIntPixels( 12) else 0
        // Half of the padded screen width, minus the link margin, the icon and its spacing
        return (screenWidth - containerPadding) / 2 - linkMargin - iconSize - margin
    }

    fun updateLabel(label: String) {
        // Index 1 is the label because init adds the icon first.
        val labelTextView = container.getChildAt(1) as TextView
        labelTextView.text = label
    }
}
