/*
 * Builds the TCF second layer's two tab pages: two scroll containers added to the coordinator,
 * linked to the header's tab bar, and filled with a purposes view and a vendors view made by
 * TCFTabsHelper. TCFGlobalState.categories must already be set, as it is read with !!.
 */
package com.usercentrics.sdk.containers.tcf

import android.content.Context
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.tabs.PurposesTab
import com.usercentrics.sdk.components.tabs.VendorsTab
import com.usercentrics.sdk.containers.HeaderContainer
import com.usercentrics.sdk.containers.ScrollContainer

internal class TCFSecondLayer(
    context: Context,
    coordinator: CoordinatorLayout,
    headerContainer: HeaderContainer,
    controllerId: String,
    selectedTab: Int,
    addUserDecision: (String?, Boolean) -> Unit
) {
    private var tcfTabs: TCFTabsHelper
    var tab1Container: NestedScrollView
    var tab2Container: NestedScrollView

    init {
        val bgColor = Theme.colorPalette.quaternary
        // Only the container whose number matches selectedTab gets true; any value other than 1 or
        // 2 gives false to both.
        tab1Container = ScrollContainer(context, bgColor, selectedTab == 1).container
        tab2Container = ScrollContainer(context, bgColor, selectedTab == 2).container

        // container settings
        coordinator.addView(tab1Container)
        // The layoutParams casts below rely on addView running first, since CoordinatorLayout
        // gives each added child its own LayoutParams; ScrollingViewBehavior then lays each
        // container out below the AppBarLayout.
        coordinator.addView(tab2Container)
        (tab1Container.layoutParams as CoordinatorLayout.LayoutParams).behavior =
            AppBarLayout.ScrollingViewBehavior()
        (tab2Container.layoutParams as CoordinatorLayout.LayoutParams).behavior =
            AppBarLayout.ScrollingViewBehavior()

        headerContainer.tabsHeader.setTabListener(
            tab1Container,
            tab2Container
        )

        // TCFTabsHelper instance
        tcfTabs = TCFTabsHelper(
            context, controllerId, TCFGlobalState.categories!!, headerContainer,
            tab2Container, addUserDecision
        )

        val purposesTabView: PurposesTab = tcfTabs.createPurposesTab()
        val vendorsTabView: VendorsTab = tcfTabs.createVendorsTab()

        // container finish setup
        tab1Container.addView(purposesTabView.getContainer())
        tab2Container.addView(vendorsTabView.getContainer())
    }

}
