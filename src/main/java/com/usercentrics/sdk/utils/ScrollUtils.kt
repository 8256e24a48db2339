/*
 * Scrolls a NestedScrollView so a given card lands just below the header and action bar, after a
 * delay of 500 ms unless one is passed.
 */
package com.usercentrics.sdk.utils

import android.content.Context
import android.os.Handler
import android.util.TypedValue
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.usercentrics.sdk.containers.HeaderContainer

internal class ScrollUtils(private val headerContainer: HeaderContainer) {

    fun fixScrollPosition(context: Context,
                          scrollView: NestedScrollView,
                          card: LinearLayout,
                          delay: Long? = null) {
        // Handler() binds to the calling thread's Looper, so callers need a Looper thread.
        val handler = Handler()
        // Measured before the delayed scroll runs
        val scrollOffset = getIntPixels(context, 50)
        val headerHeight = headerContainer.container.measuredHeight
        handler.postDelayed({
            val oldScrollPosition = scrollView.scrollY

            val cardPosition = IntArray(2)
            card.getLocationOnScreen(cardPosition)

            val typedValue = TypedValue()
            // If the theme defines no actionBarSize, nothing scrolls.
            if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                val actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
                var newScrollPosition = cardPosition[1] + oldScrollPosition
                // Card screen Y 800 plus scrollY 200, minus an expanded header of 300 plus 50 dp
                // (150 px), minus a 168 px bar, gives 382; isExpanded is read after the delay, the
                // height before it.
                newScrollPosition -= if (headerContainer.collapsingContainer.isExpanded) headerHeight + scrollOffset else scrollOffset * 2
                newScrollPosition -= actionBarHeight

                headerContainer.collapsingContainer.barsView.setExpanded(false, true)
                scrollView.smoothScrollTo(0, newScrollPosition)
            }
        }, delay ?: 500L)
    }
}
