package de.dallera.app.util

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ScrollView

object LayoutUtil {

    /**
     * Coordinates x and y of view compared to its scrollViewParent are stored in the point.
     * prerequisite: the argument view must be a (direct or indirect) child of the argument scrollViewParent
     */
    private fun getDeepChildOffset(
            scrollViewParent: ViewGroup,
            parent: ViewParent,
            view: View,
            point: Point) {

        // Throws ClassCastException if an ancestor is not a ViewGroup, which happens when view is
        // not inside scrollViewParent.
        val parentDeeper = parent as ViewGroup

        // Each level adds the child's position within its parent. Example: top 40 inside a layout
        // at top 100 gives y = 140.
        point.x += view.left
        point.y += view.top

        // found
        if (parentDeeper == scrollViewParent) return

        val grandfather = parentDeeper.parent
        getDeepChildOffset(scrollViewParent, grandfather, parentDeeper, point)

    }

    fun convertDPToPixel(context: Context, dp: Int): Int {
        val resources = context.resources
        return (dp * resources.displayMetrics.density).toInt()
    }

    fun convertPixelToDP(context: Context, px: Int): Int {
        val resources = context.resources
        return (px * resources.displayMetrics.density).toInt()
    }

    fun scrollToView(scrollViewParent: ScrollView, view: View) {
        val childOffset = Point()
        getDeepChildOffset(scrollViewParent, view.parent, view, childOffset)
        // Only y is used, so the view's top is scrolled to the top of the ScrollView.
        scrollViewParent.smoothScrollTo(0, childOffset.y)
    }
}
