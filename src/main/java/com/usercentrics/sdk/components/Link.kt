/*
 * Builds a clickable row of a link icon and a label that opens the URL, after getValidUrl has
 * normalised it, through an ACTION_VIEW intent. Small links use the smaller text size and a 14dp
 * icon instead of 16dp. The label's maxWidth comes from the screen width, so the text wraps
 * instead of overflowing: normal links get the full usable width, small ones half of it.
 */
package com.usercentrics.sdk.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.utils.getIcon
import com.usercentrics.sdk.utils.getIntPixels
import com.usercentrics.sdk.utils.getValidUrl

class Link(private val context: Context, label: String, url: String, isSmall: Boolean, topMargin: Int, private val notFirstLink: Boolean? = null) {
    var container = FlexboxLayout(context)
    private val textSize = if (isSmall) Theme.smallSize else Theme.bodySize
    private val iconSize = getIntPixels(context, if (isSmall) 14 else 16)

    init {
        val linkLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        // topMargin is applied as raw pixels, with no dp conversion.
        linkLayoutParams.setMargins(
            0, topMargin, 0, 0
        )
        container.apply {
            layoutParams = linkLayoutParams
            flexDirection = FlexDirection.ROW
            alignItems = AlignItems.CENTER
        }

        val linkIcon = getIcon(context, iconSize, "link")
        val linkIconLayoutParams = (linkIcon.layoutParams as LinearLayout.LayoutParams)
        linkIconLayoutParams.setMargins(
            0, 0, getIntPixels(context, 4), 0
        )
        linkIcon.layoutParams = linkIconLayoutParams

        val linkTextViewLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val linkTextView = TextView(context)
        linkTextView.apply {
            layoutParams = linkTextViewLayoutParams
            text = label
            includeFontPadding = false
            typeface = Theme.fontRegular
            setTextColor(Theme.fontColorPalette.primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            // !isSmall is passed as isFirstLink, so the full-width branch of getTextWidth serves
            // normal links and the half-width branch serves small ones.
            maxWidth = getTextWidth(!isSmall)
        }

        container.addView(linkIcon)
        container.addView(linkTextView)

        val validUrl = getValidUrl(url)
        // The whole row, both icon and label, is the click target.
        container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(validUrl))
                context.startActivity(intent)
            }
        })
    }

    /**
     * Example for a normal link at density 2 on a 1080 px screen: 1080 − 64 − 10 − 48 − 32 − 8 =
     * 918 px.
     */
    private fun getTextWidth(isFirstLink: Boolean): Int {
        // available_width - icon_width - margin_between_two_elements(4dp), after margin_root_layout(16dp * 2)
        val basicMargins = getIntPixels(this.context, 16) * 2
        val marginBetweenTwoElements = getIntPixels(this.context, 4)

        return if (isFirstLink) {
            val device_width = this.context.resources.displayMetrics.widthPixels

            // device_width - basic_margins - 10 - 12dp * 2 - icon_width - margin_between_two_elements
            device_width - basicMargins - 10 - getIntPixels(this.context, 12) * 2 - iconSize - marginBetweenTwoElements
        } else {
            // half of the remaining width, with an additional 12dp for a link that is not the first one
            val additionalMargin = if (notFirstLink!!) { getIntPixels(this.context, 12) } else { 0 }
            // For small links notFirstLink must be non-null, or the !! above throws. With density
            // 2 and 1080 px, (1080 − 64) / 2 − 24 − 28 − 8 = 448 px when notFirstLink is true, and
            // 472 px when it is false.
            val deviceWidth = this.context.resources.displayMetrics.widthPixels
            (deviceWidth - basicMargins) / 2 - additionalMargin - iconSize - marginBetweenTwoElements
        }
    }
}
