/*
 * Builds a vertical header text that shows the short share text with an underlined read-more link,
 * or shows longText directly when share is null or blank. An optional resurface notice is added
 * below. Tapping read-more replaces the text with longText and hides the link for good. updateText
 * rewrites the same views in place and attaches the link at index 1 if it was never added.
 */
package com.usercentrics.sdk.components

import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.utils.getIntPixels

class HeaderText(context: Context, share: String?, longText: String, readMoreText: String, resurfaceNotice: String? = null) {
    private val layoutPadding = getIntPixels(context, 16)
    private val layoutPaddingBottom = getIntPixels(context, 8)
    var container = LinearLayout(context)
    var textView = TextView(context)
    var readMore = TextView(context)
    var resurfaceInfo = TextView(context)

    init {
        container.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            setPadding(layoutPadding, 0, layoutPadding, layoutPaddingBottom)
        }

        textView.apply {
            // With a null or blank share the long text is shown at once, and no read-more link is
            // added below.
            this.text = if (share.isNullOrBlank()) longText else share
            typeface = Theme.fontRegular
            setTextColor(Theme.fontColorPalette.primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize)
        }
        container.addView(textView)

        if (!share.isNullOrBlank()) {
            readMore.apply {
                this.text = readMoreText
                paintFlags = Paint.UNDERLINE_TEXT_FLAG
                typeface = Theme.fontRegular
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize)
                setTextColor(Theme.fontColorPalette.primary)
            }
            container.addView(readMore)

            // Expanding is one-way: once read-more is tapped it becomes GONE, and updateText then
            // keeps showing the long text.
            readMore.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    textView.text = longText
                    readMore.visibility = View.GONE
                }
            })
        }

        if (!resurfaceNotice.isNullOrBlank()) {
            resurfaceInfo.apply {
                this.text = resurfaceNotice
                typeface = Theme.fontRegular
                setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize)
                setTextColor(Theme.fontColorPalette.primary)
            }
            container.addView(resurfaceInfo)
        }
    }

    fun updateText(share: String?, longText: String, linkText: String?, resurfaceNotice: String? = null) {
        // The short text is only restored while the link is still visible. A never-attached
        // readMore also counts as visible, because VISIBLE is the default state, so the parent
        // check below is needed.
        if (readMore.visibility == View.VISIBLE && !share.isNullOrBlank()) {
            textView.text = share
            if (readMore.parent == null) {
                readMore.apply {
                    paintFlags = Paint.UNDERLINE_TEXT_FLAG
                    typeface = Theme.fontRegular
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize)
                    setTextColor(Theme.fontColorPalette.primary)
                }
                // Index 1 places the link directly under textView, ahead of any resurface notice.
                container.addView(readMore, 1)
            }
            readMore.text = linkText
            readMore.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    textView.text = longText
                    readMore.visibility = View.GONE
                }
            })
        } else {
            // Without share text, or after an expansion, the link stays hidden and only longText
            // is shown.
            if (readMore.visibility == View.VISIBLE) {
                readMore.visibility = View.GONE
            }

            textView.text = longText
        }

        // A null or blank notice keeps the previous text. resurfaceInfo is only in the container
        // if a notice was given at construction.
        if (resurfaceNotice.isNullOrBlank().not()) {
            resurfaceInfo.text = resurfaceNotice
        }
    }
}
