/*
 * Builds the TCF purposes and vendors tabs and keeps their toggles in step with each other. Both
 * tabs get the TCF data and UI from TCFGlobalState, which must be non-null before either create
 * call or the !! throws. They also get callbacks that register each built card into categoryCards
 * or serviceCards and send toggle changes to synchronizeNonIab. That method reaches the switches
 * through fixed child indices, so the card layouts must keep that nesting.
 */
package com.usercentrics.sdk.containers.tcf

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.Card
import com.usercentrics.sdk.components.tabs.PurposesTab
import com.usercentrics.sdk.components.tabs.ServiceCard
import com.usercentrics.sdk.components.tabs.VendorsTab
import com.usercentrics.sdk.containers.HeaderContainer
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.utils.getCategoryStatus
import com.usercentrics.sdk.utils.getIntPixels

internal class TCFTabsHelper(
    private val context: Context,
    private val controllerId: String,
    private val categoriesList: List<Category>,
    private val headerContainer: HeaderContainer,
    private val consentsScroll: NestedScrollView,
    private val addUserDecision: (templateId: String?, status: Boolean) -> Unit
) {
    private lateinit var purposesContent: LinearLayout
    private lateinit var vendorsContent: LinearLayout
    lateinit var purposesTab: PurposesTab
    lateinit var vendorsTab: VendorsTab

    /**
     * Read back by category slug in synchronizeNonIab and updateCategoryStatus, so the ids
     * PurposesTab registers cards under must match Category.slug values.
     */
    var categoryCards: MutableMap<String, Card> = mutableMapOf()
    /**
     * Read back by service id, which is also the templateId passed to synchronizeNonIab.
     */
    var serviceCards: MutableMap<String, ServiceCard> = mutableMapOf()

    /**
     * Replaces any earlier tab and keeps its container, then returns the tab for the caller to
     * attach.
     */
    fun createPurposesTab(): PurposesTab {
        purposesTab = PurposesTab(
            context,
            TCFGlobalState.tcfData!!,
            categoriesList,
            TCFGlobalState.tcfUI!!,
            addUserDecision,
            { id, category -> categoryCards[id] = category },
            { slug, templateId, isActive -> synchronizeNonIab(slug, templateId, isActive) }
        )
        purposesContent = purposesTab.container
        return purposesTab
    }

    fun createVendorsTab(): VendorsTab {
        vendorsTab = VendorsTab(
            context,
            TCFGlobalState.tcfData!!,
            categoriesList,
            controllerId,
            TCFGlobalState.tcfUI!!,
            addUserDecision,
            { id, vendor -> serviceCards[id] = vendor },
            { slug, templateId, isActive -> synchronizeNonIab(slug, templateId, isActive) }
        )
        vendorsContent = vendorsTab.container
        return vendorsTab
    }

    /**
     * A null templateId means the whole category was toggled, so every non-essential service
     * follows; otherwise only that one service changes. An unknown slug does nothing, but a known
     * slug with no registered card makes the Card casts throw.
     */
    private fun synchronizeNonIab(slug: String, templateId: String?, isActive: Boolean) {
        val category = categoriesList.find { it.slug == slug }
        val categoryCard = categoryCards[slug]

        if (category != null && templateId == null) {
            // Essential services are left out, so their switches are never changed here.
            val allServices = category.services.filter { !it.isEssential }.map { it.id }
            val subset = serviceCards.filterKeys { allServices.contains(it) }

            updateServiceCards(subset.values.toList(), isActive)
            // The header switch takes its state from getCategoryStatus on the model, not from
            // isActive.
            updateCategoryStatus(category)
            updateCategoryNestedServices(
                categoryCard as Card,
                allServices,
                isActive
            )
        }
        if (category != null && templateId != null) {
            val subset = serviceCards.filterKeys { it == templateId }

            updateServiceCards(subset.values.toList(), isActive)
            updateCategoryStatus(category)
            updateCategoryNestedServices(
                categoryCard as Card,
                listOf(templateId),
                isActive
            )
        }
    }

    /**
     * The list is child 0 of the ConstraintLayout found at child 2 of the card container. Rows
     * whose tag is not in services keep their state.
     */
    private fun updateCategoryNestedServices(category: Card, services: List<String>, isActive: Boolean) {
        // Nested service rows start at index 1; each row's tag holds the service id
        val container = (category.container.getChildAt(2) as ConstraintLayout)
            .getChildAt(0) as LinearLayout
        for (i in 1 until container.childCount) {
            val service = container.getChildAt(i) as FlexboxLayout
            if (services.contains(service.tag)) {
                val serviceSwitch = service.getChildAt(0) as SwitchCompat
                serviceSwitch.isChecked = isActive
            }
        }
    }

    private fun updateCategoryStatus(category: Category) {
        val card = categoryCards[category.slug]
        if (card != null) {
            // The header switch sits at container child 0, then its child 1, then that child's
            // child 0. Without a registered card this does nothing.
            val cardHeader = (card.container.getChildAt(0) as FlexboxLayout).getChildAt(1) as FlexboxLayout
            val toggle = cardHeader.getChildAt(0) as SwitchCompat
            toggle.isChecked = getCategoryStatus(category)
        }
    }

    /**
     * Uses the same header path as the category card, so every given service card switch is set to
     * isActive.
     */
    private fun updateServiceCards(subset: List<ServiceCard>, isActive: Boolean) {
        subset.forEach {
            val cardHeader = (it.card.container.getChildAt(0) as FlexboxLayout).getChildAt(1) as FlexboxLayout
            val toggle = cardHeader.getChildAt(0) as SwitchCompat
            toggle.isChecked = isActive
        }
    }

    companion object {
        /**
         * paddingTop is in dp and becomes the top margin, with null treated as 0. The bottom
         * margin is always 16 dp, both converted by getIntPixels.
         */
        fun createSectionTitle(context: Context, label: String, paddingTop: Int? = 0): TextView {
            val sectionTitle = TextView(context)
            val tableContainerParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            tableContainerParams.setMargins(0, getIntPixels(context, paddingTop ?: 0), 0, getIntPixels(context, 16))
            sectionTitle.layoutParams = tableContainerParams
            sectionTitle.text = label
            sectionTitle.typeface = Theme.fontBold
            sectionTitle.setTextColor(Theme.fontColorPalette.primary)
            sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize)
            return sectionTitle
        }
    }
}
