/*
 * Assembles a collapsing header inside the given coordinator. An AppBarLayout holds the
 * CollapsingToolbarLayout, which in turn holds the toolbar and the header container. The bar
 * scrolls away with the content until it reaches its collapsed height, the toolbar moves in
 * parallax and the header stays pinned. An offset listener keeps isExpanded current so callers can
 * tell whether the bar is fully open.
 */
package com.usercentrics.sdk.containers

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.utils.getIntPixels

internal class CollapsingContainer(
    context: Context,
    coordinator: CoordinatorLayout,
    collapsingView: CollapsingToolbarLayout,
    toolbar: Toolbar,
    headerContainer: LinearLayout
) {
    val barsView: AppBarLayout
    /**
     * True only while the app bar offset is exactly 0; any scroll of the bar sets it to false.
     */
    var isExpanded = true

    init {
        this.barsView = AppBarLayout(context)
        this.barsView.layoutParams = AppBarLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        this.barsView.addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { _, offset ->
                this.isExpanded = offset == 0
            }
        )
        coordinator.addView(this.barsView)

        collapsingView.layoutParams = CollapsingToolbarLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        collapsingView.setFitsSystemWindows(true)
        this.barsView.addView(collapsingView)

        // The cast succeeds because addView replaced the CollapsingToolbarLayout params with
        // AppBarLayout params generated by the new parent. Reading them as AppBarLayout params
        // before that addView would fail.
        val scrollParams = collapsingView.layoutParams as AppBarLayout.LayoutParams
        scrollParams.scrollFlags =
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        collapsingView.layoutParams = scrollParams

        toolbar.layoutParams = Toolbar.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        collapsingView.addView(toolbar)
        // For the same reason, this cast works only after the toolbar has been added to the
        // CollapsingToolbarLayout, which converted its Toolbar params.
        val collapsingParams = toolbar.layoutParams as CollapsingToolbarLayout.LayoutParams
        collapsingParams.collapseMode =
            CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        toolbar.layoutParams = collapsingParams

        headerContainer.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        headerContainer.orientation = LinearLayout.VERTICAL
        headerContainer.setBackgroundColor(Theme.colorPalette.background)
        // The 16dp top padding sits inside the background-colored header.
        headerContainer.setPadding(0, getIntPixels(context, 16), 0, 0)
        collapsingView.addView(headerContainer)

        val collapsingContainerParams =
            headerContainer.layoutParams as CollapsingToolbarLayout.LayoutParams
        // Pin mode keeps the header fixed in place while the bar collapses, unlike the parallax
        // toolbar.
        collapsingContainerParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        headerContainer.layoutParams = collapsingContainerParams
    }
}
