/*
 * Lays out the given views in a horizontal row with 16dp side padding, and gives every item except
 * the last a right margin of itemsMargin dp. updateItems clears the row and rebuilds it from a new
 * list, and updatePadding takes its four values in dp.
 */
package com.usercentrics.sdk.components

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.usercentrics.sdk.utils.getIntPixels

class HorizontalView (private val context: Context, items: List<View>, private val itemsMargin: Int = 12) {
    val container = LinearLayout(context)
    private val layoutPadding = getIntPixels(context, 16)


    init {
        container.apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.HORIZONTAL
            setPadding(layoutPadding, 0, layoutPadding, 0)
        }

        addItems(items)
    }

    private fun addItems(items: List<View>) {
        items.forEachIndexed { index, it ->
            val itemLayoutParams = it.layoutParams as LinearLayout.LayoutParams

            itemLayoutParams.setMargins(
                    itemLayoutParams.leftMargin,
                    itemLayoutParams.topMargin,
                    when(index == items.lastIndex) {
                        true -> itemLayoutParams.rightMargin
                        false -> getIntPixels(this.context, itemsMargin)
                    },
                    itemLayoutParams.bottomMargin)

            it.layoutParams = itemLayoutParams
            container.addView(it)
        }
    }

    fun updateItems(items: List<View>) {
        // The row is cleared first so the same views can be passed again. A view still attached to
        // another parent makes addView throw IllegalStateException.
        container.removeAllViews()
        addItems(items)
    }

    fun updatePadding(left: Int, top: Int, right: Int, bottom: Int) {
        // The arguments are in dp; each one is converted to pixels before it is applied.
        container.setPadding(
                getIntPixels(context, left),
                getIntPixels(context, top),
                getIntPixels(context, right),
                getIntPixels(context, bottom))
    }
}
