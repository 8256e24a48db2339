/*
 * Builds a Material TabLayout header with two tabs whose labels are custom TextViews styled from
 * Theme. Properties initialize in declaration order, so the layout and both TextViews exist before
 * init styles them, attaches them and selects the starting tab. The constructor's selectedTab
 * counts from 1, while changeTab and the listener use 0-based tab positions. setTabListener then
 * switches which of two caller views is visible and bolds the selected label.
 */
package com.usercentrics.sdk.containers

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.utils.UIUtilsKt.drawBottomBorder
import com.usercentrics.sdk.utils.getIntPixels

class TabsHeaderContainer(
    context: Context,
    private val selectedTab: Int,
    private val tab1Label: String,
    private val tab2Label: String
) {

    private val container = TabLayout(context).apply {
        layoutParams = Toolbar.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            getIntPixels(context, 50)
        )
        // Fixed mode with fill gravity splits the width evenly between the two tabs.
        tabMode = TabLayout.MODE_FIXED
        tabGravity = TabLayout.GRAVITY_FILL
        background = drawBottomBorder(context, Theme.colorPalette.background)
        setTabTextColors(Theme.fontColorPalette.primary, Theme.colorPalette.primary)
        setSelectedTabIndicatorColor(Theme.colorPalette.primary)
        addTab(newTab())
        addTab(newTab())
    }

    private var tab1: TextView = TextView(context)
    private var tab2: TextView = TextView(context)

    /**
     * This selection happens before any listener can be added, so it does not toggle the caller's
     * content views, and their starting visibility is left to the caller.
     */
    init {
        createTabs(selectedTab)
        container.getTabAt(0)?.setCustomView(tab1)
        container.getTabAt(1)?.setCustomView(tab2)
        // selectedTab is 1-based, tab positions are 0-based
        if (selectedTab == 1) {
            container.getTabAt(0)?.select()
        } else {
            container.getTabAt(1)?.select()
        }
    }

    private fun createTabs(tabIndex: Int) {
        // The selected state comes first because ColorStateList uses the first matching state set,
        // and the negated attribute matches every unselected tab.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(-android.R.attr.state_selected),
        )
        val colors = intArrayOf(
            Theme.colorPalette.primary,
            Theme.fontColorPalette.primary,
        )
        val colorStateList = ColorStateList(states, colors)

        val bodySize = Theme.bodySize
        // Both TextViews share this one LayoutParams instance.
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        tab1.apply {
            layoutParams = lp
            text = tab1Label
            isAllCaps = false
            gravity = Gravity.CENTER_HORIZONTAL
            // The starting tab's label is bold, and the tab selection callbacks keep the weights
            // in step after that.
            typeface = if (tabIndex == 1) {
                Theme.fontBold
            } else {
                Theme.fontRegular
            }
            setTextColor(colorStateList)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize)
        }
        tab2.apply {
            layoutParams = lp
            text = tab2Label
            isAllCaps = false
            gravity = Gravity.CENTER_HORIZONTAL
            typeface = if (tabIndex == 2) {
                Theme.fontBold
            } else {
                Theme.fontRegular
            }
            setTextColor(colorStateList)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, bodySize)
        }
    }

    /**
     * index is 0-based, and an index with no tab gets null from getTabAt, so nothing happens.
     */
    fun changeTab(index: Int) {
        container.getTabAt(index)?.select()
    }

    fun getContainer(): TabLayout = container

    /**
     * Here tab1 and tab2 are the caller's content views, and they shadow the label fields.
     */
    fun setTabListener(tab1: View, tab2: View) {
        container.apply {
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {
                }
                // The cast relies on init having set a TextView as each tab's custom view.
                override fun onTabUnselected(tab: TabLayout.Tab) {
                    (tab.customView as TextView).apply { typeface = Theme.fontRegular }
                }
                override fun onTabSelected(tab: TabLayout.Tab) {
                    when (tab.position) {
                        0 -> {
                            tab1.visibility = View.VISIBLE
                            tab2.visibility = View.GONE
                        }
                        1 -> {
                            tab1.visibility = View.GONE
                            tab2.visibility = View.VISIBLE
                        }
                    }
                    (tab.customView as TextView).apply { typeface = Theme.fontBold }
                }
            })
        }
    }

    /**
     * Only the shown text changes, and the constructor's label values stay as they were.
     */
    fun updateLabels(label1: String, label2: String) {
        tab1.text = label1
        tab2.text = label2
    }
}
