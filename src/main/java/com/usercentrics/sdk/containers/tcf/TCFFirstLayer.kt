/*
 * Builds the first consent layer for TCF: a scrolling view placed in the given coordinator layout,
 * holding up to three titled lists of toggle rows. The rows come from the shared tcfData, tcfUI
 * and categories, which must all be set before construction, since each is read with a non-null
 * assertion. Each row's toggle callback goes to a handler in TCFToggleHandlersKt. Only category
 * toggles receive the addUserDecision callback.
 */
package com.usercentrics.sdk.containers.tcf

import android.content.Context
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView

import com.google.android.material.appbar.AppBarLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.ListView
import com.usercentrics.sdk.components.TitleSwitch
import com.usercentrics.sdk.containers.ScrollContainer
import com.usercentrics.sdk.containers.tcf.TCFGlobalState.Companion.categories
import com.usercentrics.sdk.containers.tcf.TCFGlobalState.Companion.tcfData
import com.usercentrics.sdk.containers.tcf.TCFGlobalState.Companion.tcfUI

import unnamed.PropsMapper

class TCFFirstLayer(
    private val context: Context,
    coordinator: CoordinatorLayout,
    addUserDecision: (serviceId: String, userConsent: Boolean) -> Unit
) {

    /**
     * The scroll view that holds the lists; it is assigned once, in init, and added to the
     * coordinator there.
     */
    var container: NestedScrollView

    init {
        container = ScrollContainer(context, Theme.colorPalette.background, true)
            .container.also { coordinator.addView(it) }

        // The cast holds only after addView, because the coordinator gives its children
        // CoordinatorLayout layout params; the scrolling behavior keeps this view laid out below
        // an AppBarLayout.
        with(container.layoutParams as CoordinatorLayout.LayoutParams) {
            behavior = AppBarLayout.ScrollingViewBehavior()
        }

        val lists = getFirstLayerLists(context) { serviceId, userConsent ->
            addUserDecision(serviceId, userConsent)
        }

        // The ListView's own container is nested inside the scroll view, so the lists scroll under
        // the app bar.
        ListView(context, lists).apply { this@TCFFirstLayer.container.addView(this.container) }
    }

    /**
     * Returns section label to rows, in insertion order: purposes, then features, then non-IAB
     * purposes. A section with no rows is left out, so the map can be empty. Two equal labels
     * would share one key, and the later section would replace the earlier one.
     */
    private fun getFirstLayerLists(context: Context, addUserDecision: (String, Boolean) -> Unit): Map<String, List<View>> {
        val lists: MutableMap<String, List<View>> = linkedMapOf()

        val purposes = mutableListOf<View>()
        val specialFeatures = mutableListOf<View>()
        val nonIABPurposesList = mutableListOf<View>()

        // Stack rows for purposes are built only when tcfData has at least one purpose.
        if (tcfData!!.purposes.isNotEmpty()) {
            val purposeProps = PropsMapper.toPurposeProps(tcfData!!)
            val stackProps = PropsMapper.toStackProps(tcfData!!)

            purposeProps.forEach {
                // A purpose inside a selected stack gets no row of its own; the stack's row stands
                // for it.
                if (!it.purpose.isPartOfASelectedStack) {
                    val purpose = TitleSwitch(
                        context,
                        it.purpose.id.toString(),
                        it.purpose.name,
                        it.checked,
                        false,
                        !tcfUI!!.firstLayer.hideToggles,
                        { id, isChecked ->
                            TCFToggleHandlersKt.onPurposeToggleHandler(tcfData!!, id.toInt(), isChecked, null) }
                    )
                    // The row's id is the purpose id as a string, and the handler turns it back
                    // into an Int.
                    purposes.add(purpose.container)
                }
            }

            stackProps.forEach {
                // A stack with any purpose ids is listed under purposes, even if it also holds
                // special features.
                if (it.stack.purposeIds.isNotEmpty()) {
                    val purpose = TitleSwitch(
                        context,
                        it.stack.id.toString(),
                        it.stack.name,
                        it.checked,
                        false,
                        !tcfUI!!.firstLayer.hideToggles,
                        { id, isChecked -> TCFToggleHandlersKt.onStackToggleHandler(tcfData!!, id.toInt(), isChecked) }
                    )
                    purposes.add(purpose.container)
                }
            }
        }

        // Feature-only stacks are listed only when tcfData has at least one special feature.
        if (tcfData!!.specialFeatures.isNotEmpty()) {
            val specialFeatureProps = PropsMapper.toSpecialFeatureProps(tcfData!!)
            val stackProps = PropsMapper.toStackProps(tcfData!!)

            specialFeatureProps.forEach {
                if (!it.specialFeature.isPartOfASelectedStack) {
                    val feature = TitleSwitch(
                        context,
                        it.specialFeature.id.toString(),
                        it.specialFeature.name,
                        it.checked,
                        false,
                        !tcfUI!!.firstLayer.hideToggles,
                        { id, isChecked -> TCFToggleHandlersKt.onSpecialFeatureToggleHandler(tcfData!!, id.toInt(), isChecked) }
                    )
                    specialFeatures.add(feature.container)
                }
            }

            // Stacks made only of special features are listed with the features
            stackProps.forEach {
                // A stack with no purpose ids and no special feature ids gets no row in any
                // section.
                if (it.stack.purposeIds.isEmpty() && it.stack.specialFeatureIds.isNotEmpty()) {
                    val feature = TitleSwitch(
                        context,
                        it.stack.id.toString(),
                        it.stack.name,
                        it.checked,
                        false,
                        !tcfUI!!.firstLayer.hideToggles,
                        { id, isChecked -> TCFToggleHandlersKt.onStackToggleHandler(tcfData!!, id.toInt(), isChecked) }
                    )
                    specialFeatures.add(feature.container)
                }
            }
        }

        // Categories are keyed by slug rather than a number, so their id goes to the handler
        // without conversion. The fifth argument is each category's isEssential flag, where IAB
        // rows pass false.
        if (categories!!.isNotEmpty()) {
            PropsMapper.toCategoryProps(categories!!).forEach {
                val category = TitleSwitch(
                    context,
                    it.category.slug,
                    it.category.label,
                    it.isChecked,
                    it.category.isEssential,
                    !tcfUI!!.firstLayer.hideToggles,
                    { id, isChecked ->
                        TCFToggleHandlersKt.onCategoryToggleHandler(categories!!, id, isChecked, addUserDecision)
                    }
                )

                nonIABPurposesList.add(category.container)
            }
        }

        // Each section label comes from tcfUI.labels.general.
        if (purposes.isNotEmpty()) { lists[tcfUI!!.labels.general.purposes] = purposes }
        if (specialFeatures.isNotEmpty()) { lists[tcfUI!!.labels.general.features] = specialFeatures }
        if (nonIABPurposesList.isNotEmpty()) { lists[tcfUI!!.labels.general.nonIabPurposes] = nonIABPurposesList }

        return lists
    }
}
