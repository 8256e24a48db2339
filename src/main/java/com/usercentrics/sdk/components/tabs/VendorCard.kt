/*
 * Builds the card for one TCF vendor. It gathers the vendor's purposes, legitimate-interest
 * purposes, special purposes, features, special features and privacy policy URL into up to six
 * fixed slots. It then hands a TCFCard a factory that renders those slots into a vertical layout.
 * Each consent status goes to the card only when the vendor's matching show flag is set, and
 * toggle changes go to onVendorToggleHandler with the shared TCFData and the vendor id. The slots
 * must be filled before the card is created, which the init block ensures.
 */
package com.usercentrics.sdk.components.tabs

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.Divider
import com.usercentrics.sdk.components.Link
import com.usercentrics.sdk.components.TCFCard
import com.usercentrics.sdk.containers.tcf.TCFToggleHandlersKt.onVendorToggleHandler
import com.usercentrics.sdk.models.tcf.TCFUISettings
import com.usercentrics.sdk.services.tcf.interfaces.IdAndName
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import com.usercentrics.sdk.utils.getIntPixels

internal class VendorCard(
    private val context: Context,
    parent: LinearLayout,
    private val uiSettings: TCFUISettings,
    tcfData: TCFData,
    consentLabel: String,
    legitLabel: String,
    private val vendor: TCFVendor
) {
    /**
     * The slot index fixes the display order: 0 purposes, 1 legitimate interest, 2 special
     * purposes, 3 features, 4 special features, 5 privacy link. A slot stays null when the vendor
     * has nothing for it, and createContent skips null slots.
     */
    var vendorSections: MutableList<VendorSection?> = arrayOfNulls<VendorSection>(6).toMutableList()
    var card: TCFCard

    init {
        // Runs before the TCFCard is built, so the sections are already in place whenever the card
        // calls the content factory.
        createVendorSections()

        // The card id is "vendor-" plus the vendor id, so vendor 42 gives "vendor-42". A null
        // status is passed for a toggle the vendor should not show.
        this.card = TCFCard(
            this.context,
            parent,
            "vendor-${vendor.id}",
            vendor.name,
            if (vendor.showConsentToggle) vendor.consent else null,
            if (vendor.showLegitimateInterestConsentToggle) vendor.legitimateInterestConsent else null,
            consentLabel,
            legitLabel,
            { createContent() },
            { consentStatus, legitimateInterestStatus ->
                onVendorToggleHandler(tcfData, vendor.id, consentStatus, legitimateInterestStatus)
            }
        )
    }

    /**
     * Builds the card body: a leading divider, then one padded block for each non-null section,
     * each holding a small secondary-colored title followed by its list rows or link.
     */
    private fun createContent(): LinearLayout {
        val padding = getIntPixels(context, 12)

        val layout = LinearLayout(this.context)
        layout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layout.orientation = LinearLayout.VERTICAL

        layout.addView(Divider(this.context, 0).container)

        this.vendorSections.forEachIndexed { index, section ->
            if (section != null) {
                val containerparams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val container = LinearLayout(this.context)
                container.orientation = LinearLayout.VERTICAL
                container.layoutParams = containerparams
                // Only the last non-null slot gets 16dp of bottom padding instead of 12dp. With
                // just purposes and features present, indexOfLast returns 3, so the features block
                // gets the larger gap.
                container.setPadding(
                    padding,
                    padding,
                    padding,
                    if (index == this.vendorSections.indexOfLast { it != null }) getIntPixels(context, 16) else padding
                )

                val sectionTitle = TextView(this.context)
                sectionTitle.text = section.title
                sectionTitle.typeface = Theme.fontRegular
                sectionTitle.setTextColor(Theme.fontColorPalette.secondary)
                sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.smallSize)
                container.addView(sectionTitle)

                // This one params object is shared by every list row in the section, giving each
                // row a 4dp top margin.
                val sectionContentParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                sectionContentParams.setMargins(0, getIntPixels(context, 4), 0, 0)

                // createVendorSections produces only "list" and "link"; any other type would show
                // the title alone.
                when (section.type) {
                    "list" -> {
                        // The cast holds because every "list" section is created from getListItems
                        // output.
                        @Suppress("UNCHECKED_CAST")
                        (section.content as List<String>).forEach {
                            val text = TextView(this.context)
                            text.setTextColor(Theme.fontColorPalette.primary)
                            text.layoutParams = sectionContentParams
                            text.text = it
                            text.typeface = Theme.fontRegular
                            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize)
                            container.addView(text)
                        }
                    }
                    "link" -> {
                        // The policy URL serves as both the visible label and the link target.
                        val linkUrl = section.content as String
                        val link = Link(
                            context = this.context,
                            label = linkUrl,
                            url = linkUrl,
                            isSmall = false,
                            topMargin = getIntPixels(context, 4)
                        )
                        container.addView(link.container)
                    }
                }
                layout.addView(container)
            }
        }
        return layout
    }

    /**
     * Fills a slot only when its source data is non-empty, so an empty category gets no heading at
     * all. Titles come from the vendor labels in uiSettings.
     */
    private fun createVendorSections() {
        if (vendor.purposes.isNotEmpty()) {
            vendorSections[0] =
                VendorSection(
                    type = "list",
                    title = uiSettings.labels.vendor.purposes,
                    content = getListItems(vendor.purposes),
                    tag = "purposes"
                )
        }

        if (vendor.legitimateInterestPurposes.isNotEmpty()) {
            vendorSections[1] = VendorSection(
                type = "list",
                title = uiSettings.labels.vendor.legitimateInterest,
                content = getListItems(vendor.legitimateInterestPurposes),
                tag = "legitimatePurposes"
            )
        }

        if (vendor.specialPurposes.isNotEmpty()) {
            vendorSections[2] = VendorSection(
                type = "list",
                title = uiSettings.labels.vendor.specialPurposes,
                content = getListItems(vendor.specialPurposes),
                tag = "specialPurposes"
            )
        }

        if (vendor.features.isNotEmpty()) {
            vendorSections[3] = VendorSection(
                type = "list",
                title = uiSettings.labels.vendor.features,
                content = getListItems(vendor.features),
                tag = "features"
            )
        }

        if (vendor.specialFeatures.isNotEmpty()) {
            vendorSections[4] = VendorSection(
                type = "list",
                title = uiSettings.labels.vendor.specialFeatures,
                content = getListItems(vendor.specialFeatures),
                tag = "specialFeatures"
            )
        }

        // isBlank also rejects whitespace-only URLs, so no privacy link section appears for them.
        if (!vendor.policyUrl.isBlank()) {
            vendorSections[5] = VendorSection(
                type = "link",
                title = uiSettings.labels.vendor.privacyPolicy,
                content = vendor.policyUrl,
                tag = "privacyLink"
            )
        }
    }

    /**
     * Turns each IdAndName into a line made of a bullet and its name. An empty input yields an
     * empty list.
     */
    private fun getListItems(list: List<IdAndName>): List<String> {
        val newList: MutableList<String> = mutableListOf()
        list.forEach {
            newList.add("\u2022 ${it.name}")
        }
        return newList
    }
}
