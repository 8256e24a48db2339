/*
 * Builds a header in a CoordinatorLayout that is placed inside mainContainer above the view with
 * anchorId, and hands it to a CollapsingContainer together with a collapsing toolbar and a
 * LinearLayout that holds all sections. Each create method builds one section, appends its view to
 * that LinearLayout in call order and keeps it in a lateinit field. updateLabels later rewrites
 * texts in place through those fields, so every section it touches must have been created first.
 * updateStickyHeight resizes the toolbar.
 */
package com.usercentrics.sdk.containers

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.usercentrics.sdk.components.HeaderText
import com.usercentrics.sdk.components.HeaderTitle
import com.usercentrics.sdk.components.HorizontalView
import com.usercentrics.sdk.components.Link
import com.usercentrics.sdk.components.TCFLink
import com.usercentrics.sdk.models.settings.UISettingsInterface
import com.usercentrics.sdk.utils.getIntPixels

internal class HeaderContainer(
    private val context: Context,
    mainContainer: RelativeLayout,
    anchorId: Int
) {
    private val toolbar = Toolbar(context)
    private val collapsingView = CollapsingToolbarLayout(context)
    var collapsingContainer: CollapsingContainer
    lateinit var logoLanguage: LogoLanguageContainer
    lateinit var headerTitle: HeaderTitle
    lateinit var headerText: HeaderText
    lateinit var linksContainer: HorizontalView
    lateinit var tcfLinksContainer: HorizontalView
    lateinit var tabsHeader: TabsHeaderContainer
    /**
     * Every create method appends here, so the order of create calls is the order of the sections;
     * calling one twice adds a second view and keeps only the newer reference.
     */
    val container = LinearLayout(context)

    val coordinator = CoordinatorLayout(context).also {
        it.layoutParams = CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // The child must be added before the cast below, because RelativeLayout swaps in its own
        // params type when given a CoordinatorLayout.LayoutParams.
        mainContainer.addView(it)
        (it.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, anchorId)
    }

    // ---------------------------- INIT ------------------------------//

    init {
        // Property initializers run in declaration order before this block, so coordinator is
        // already attached to mainContainer when it is passed in.
        this.collapsingContainer = CollapsingContainer(context, coordinator, collapsingView, toolbar, container)
    }

    // ---------------------------- PUBLIC METHODS ------------------------------//

    fun createDescription(descriptionTitle: String?, longDescription: String, readMoreLabel: String, descriptionLink: String? = null) {
        this.headerText = HeaderText(context, descriptionTitle, longDescription, readMoreLabel, descriptionLink)
        container.addView(this.headerText.container)
    }

    fun createHeaderView(
        uiSettings: UISettingsInterface,
        closeIconHandler: (() -> Unit)?,
        updateLanguage: (String) -> Unit
    ) {
        this.logoLanguage = LogoLanguageContainer(context, uiSettings, closeIconHandler, updateLanguage)
        container.addView(this.logoLanguage.container)
    }

    fun createLinks(links: List<Pair<String, String?>>) {
        val itemViews = createLinksList(links)
        linksContainer = HorizontalView(context, itemViews)
        container.addView(linksContainer.container)
    }

    fun createTCFLinks(links: List<Pair<String, (() -> Unit)?>>) {
        val itemViews = createTCFLinksList(links)
        tcfLinksContainer = HorizontalView(context, itemViews)
        container.addView(tcfLinksContainer.container)
    }

    fun createTabsHeader(selectedTab: Int, tab1: String, tab2: String) {
        this.tabsHeader = TabsHeaderContainer(context, selectedTab, tab1, tab2)
        container.addView(this.tabsHeader.getContainer())
    }

    fun createTitle(titleText: String) {
        this.headerTitle = HeaderTitle(context, titleText)
        container.addView(this.headerTitle.titleView)
    }

    fun updateLabels(
        titleText: String,
        descriptionTitle: String?,
        longDescription: String,
        descriptionLink: String?,
        links: List<Pair<String, String?>>,
        tcfLinkLabels: List<String>?,
        tab1: String?,
        tab2: String?
    ) {
        // headerTitle and headerText are read without a check, so createTitle and
        // createDescription must have run or this throws UninitializedPropertyAccessException.
        headerTitle.updateText(titleText)
        headerText.updateText(descriptionTitle, longDescription, descriptionLink)
        // An empty list leaves the current link views unchanged instead of clearing them.
        if (links.isNotEmpty()) {
            val itemsList = this.createLinksList(links)
            linksContainer.updateItems(itemsList)
        }
        if (!tcfLinkLabels.isNullOrEmpty()) {
            // Labels are matched by position to the rows of tcfLinksContainer, and each row's
            // second child is taken as its label TextView.
            tcfLinkLabels.forEachIndexed { index, newLabel ->
                val row = tcfLinksContainer.container.getChildAt(index) as FlexboxLayout
                val newLabelTextView = row.getChildAt(1) as TextView
                newLabelTextView.text = newLabel
            }
        }
        // Tabs are relabelled only when both labels are non-blank; otherwise the old labels stay.
        if (!tab1.isNullOrBlank() && !tab2.isNullOrBlank()) {
            tabsHeader.updateLabels(tab1, tab2)
        }
    }

    fun updateStickyHeight(heightDp: Int) {
        // The cast needs the toolbar to carry CollapsingToolbarLayout params; assigning them back
        // makes the view take the new height on its next layout.
        val layoutParams = this.toolbar.layoutParams as CollapsingToolbarLayout.LayoutParams
        layoutParams.height = context.getIntPixels(heightDp)
        this.toolbar.layoutParams = layoutParams
    }

    // ---------------------------- PRIVATE METHODS ------------------------------//

    private fun createLinksList(links: List<Pair<String, String?>>): List<FlexboxLayout> {
        val itemViews = mutableListOf<FlexboxLayout>()
        links.forEachIndexed { index, pair ->
            val linkName = pair.first
            val linkHref = pair.second
            // Entries with a blank name or a null or blank href are dropped. Only links after
            // the first kept one are marked as not first.
            if (!linkName.isBlank() && !linkHref.isNullOrBlank()) {
                val link = Link(context, linkName, linkHref, true, 0, itemViews.isNotEmpty())
                itemViews.add(link.container)
            }
        }
        return itemViews.toList()
    }

    private fun createTCFLinksList(links: List<Pair<String, (() -> Unit)?>>): List<FlexboxLayout> {
        val itemViews = mutableListOf<FlexboxLayout>()
        links.forEachIndexed { index, pair ->
            val linkName = pair.first
            val currentHandler = pair.second
            if (!linkName.isBlank()) {
                // A null handler becomes an empty lambda, so the link still has a click action
                // that does nothing. Unlike createLinksList, notFirstLink follows the original
                // index: for names ["", "A"], "A" is the first view kept but still gets
                // notFirstLink true.
                val link = TCFLink(context, linkName, currentHandler ?: {}, notFirstLink = index != 0)
                itemViews.add(link.container)
            }
        }
        return itemViews
    }
}
