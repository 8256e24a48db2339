/*
 * Builds and refreshes the scrollable list of service cards shown in one tab of the consent UI,
 * with an optional block showing a copyable controller id at the bottom. On creation, one
 * ServiceCard is made per service of each category, in category order, and each card's root view
 * is appended to a single vertical container. The switch callback passed in is handed to every
 * card unchanged. updateLabels later walks the same categories in the same order and rewrites the
 * text inside each card by reaching into its child views by position and tag, so it depends on the
 * exact view tree that ServiceCard builds and on the card order set up here.
 */
package com.usercentrics.sdk.components.tabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.CopyView
import com.usercentrics.sdk.models.gdpr.UISettings
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.utils.getIntPixels
import com.usercentrics.sdk.utils.getValidUrl

/**
 * Owns the root view for the services tab; the constructor does all view building, and
 * updateLabels only changes text and click targets of views that already exist.
 */
internal class ServicesTab(
    val context: Context,
    uiSettings: UISettings,
    controllerId: String,
    categoriesList: List<Category>,
    private val handleSwitchChange: (
        categorySlug: String,
        serviceId: String,
        consentStatus: Boolean,
        proceedSaving: Boolean
    ) -> Unit
) {
    /**
     * Root vertical list that callers attach to their layout; children are the service cards in
     * creation order, followed by the controller id block when one was added.
     */
    var container = LinearLayout(context)
    /**
     * Copy of the settings given to the constructor; updateLabels reads the settings passed to it
     * instead of this field.
     */
    private val uiSettings: UISettings

    init {
        this.uiSettings = uiSettings

        // The params type assumes the container is placed directly inside a RelativeLayout; it
        // fills the parent's width and grows with its content.
        container.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        container.orientation = LinearLayout.VERTICAL

        // Cards are appended category by category, then service by service, giving a flat order
        // that updateLabels relies on to match each service to its card.
        categoriesList.forEachIndexed { categoryIndex, category ->
            category.services.forEachIndexed { serviceIndex, service ->
                val serviceCard = ServiceCard(
                    context,
                    container,
                    service,
                    uiSettings.labels,
                    category.slug,
                    category.label,
                    service.id,
                    if (categoryIndex == 0 && serviceIndex == 0) {
                        // Only the first service of the first category gets 16 here; for example
                        // categoryIndex 0, serviceIndex 1 or categoryIndex 1, serviceIndex 0 both
                        // pass null.
                        16
                    } else null,
                    null,
                    handleSwitchChange
                )

                // Only the card's root view is kept; the ServiceCard object itself is not stored,
                // so later updates must find views through the view tree.
                val serviceContainer = serviceCard.card.container

                container.addView(serviceContainer)
            }
        }

        // A blank or whitespace-only id adds no block at all, so the container then holds service
        // cards only.
        if (controllerId.isNotBlank()) {
            val controllerIdView = createCopyInfo(
                context,
                uiSettings.labels.general.controllerId,
                controllerId
            )
            // The tag marks this block so it can be told apart from the service cards that share
            // the same container.
            controllerIdView.tag = "controllerId"

            container.addView(controllerIdView)
        }
    }

    /**
     * Builds a vertical block of a small secondary-coloured label above a CopyView that shows the
     * content; the pixel value from getIntPixels for 24 is applied as top and bottom margin so the
     * block stands apart from the cards above it.
     */
    private fun createCopyInfo(context: Context, label: String, content: String): LinearLayout {
        val layout = LinearLayout(context)
        val spacing = getIntPixels(context, 24)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        layoutParams.setMargins(0, spacing, 0, spacing)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = layoutParams

        val labelText = TextView(context)
        labelText.text = label
        labelText.typeface = Theme.fontRegular
        labelText.setTextColor(Theme.fontColorPalette.secondary)
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.smallSize)

        layout.addView(labelText)

        // The CopyView's own container, not the CopyView object, is what gets added to the layout.
        val copyView = CopyView(context, content, getIntPixels(context, 4))

        layout.addView(copyView.container)

        return layout
    }

    /**
     * Returns every child of the container cast to LinearLayout, in display order, as a read-only
     * list. If the controller id block is present it is the last entry, after all service cards.
     * Any child that is not a LinearLayout would make the cast throw.
     */
    fun getAllCards(): List<LinearLayout> {
        val servicesCards = mutableListOf<LinearLayout>()
        val totalServices = container.childCount
        for (indexOfService in 0 until totalServices ) {
            val serviceCard = container.getChildAt(indexOfService) as LinearLayout
            servicesCards.add(serviceCard)
        }

        return servicesCards.toList()
    }

    /**
     * Rewrites the texts of every card to match new categories and labels, pairing the nth service
     * in category order with the nth card. The categories must list the same services in the same
     * order as at creation, and each list used below must have at least as many entries as the
     * card already shows, otherwise an index lookup throws. Cards are neither added nor removed
     * here.
     */
    fun updateLabels(categories: List<Category>, uiSettings: UISettings) {
        var indexOfCardList = 0

        val servicesCards = getAllCards()

        // cards are visited in the same order they were created in init
        categories.forEach { category ->
            category.services.forEach { service ->
                val cardContainer = servicesCards[indexOfCardList]

                // Child 0 of a card is the header, whose first child holds the service name; child
                // 1 holds the category label text.
                val headerContainer = cardContainer.getChildAt(0) as FlexboxLayout
                val serviceTextContainer = headerContainer.getChildAt(0) as TextView
                val descriptionCategoryContainer = cardContainer.getChildAt(1) as TextView

                serviceTextContainer.text = service.name
                descriptionCategoryContainer.text = category.label

                // Child 2 is the card body; its first child holds the detail sections that are
                // matched by tag below.
                val cardBodyContainer = cardContainer.getChildAt(2) as ConstraintLayout
                val detailsContainer = cardBodyContainer.getChildAt(0) as LinearLayout

                val totalDetailsContainer = detailsContainer.childCount
                // Starts at 1, so child 0 of the details container is never touched by this loop.
                for (index in 1 until totalDetailsContainer) {
                    val singleContainer = detailsContainer.getChildAt(index)

                    // Dividers are skipped before the cast so they never have to be LinearLayouts;
                    // every other child must be one.
                    if (singleContainer.tag != "divider") {
                        singleContainer as LinearLayout

                        // Sections are found by tag rather than position, so sections missing from
                        // a card are simply not visited, and an unknown tag falls through to the
                        // empty else branch.
                        when (singleContainer.tag) {
                            "serviceDescription" -> {
                                val descriptionContainer = singleContainer.getChildAt(0) as TextView
                                descriptionContainer.text = uiSettings.labels.service.descriptionTitle
                                val descriptionBody = singleContainer.getChildAt(1) as TextView

                                descriptionBody.text = service.description
                            }
                            "processingCompany" -> {
                                val companyTitleContainer = singleContainer.getChildAt(0) as TextView
                                companyTitleContainer.text = uiSettings.labels.service.processingCompanyTitle

                                val companyNameContainer = singleContainer.getChildAt(1) as TextView
                                companyNameContainer.text = service.processingCompany.name

                                val companyAddressContainer = singleContainer.getChildAt(2) as TextView
                                companyAddressContainer.text = service.processingCompany.address
                            }
                            "dataPurposes" -> {
                                val dataPurposesTitleContainer = singleContainer.getChildAt(0) as TextView
                                dataPurposesTitleContainer.text = uiSettings.labels.service.dataPurposes.title

                                val dataPurposesDescriptionContainer = singleContainer.getChildAt(1) as TextView
                                dataPurposesDescriptionContainer.text = uiSettings.labels.service.dataPurposes.description

                                // The number of chips comes from the existing view, not from the
                                // new list: with three chips and a list of five purposes only the
                                // first three are shown, and with a list of two the third lookup
                                // throws.
                                val dataPurposesBody = singleContainer.getChildAt(2) as FlexboxLayout
                                val totalChildren = dataPurposesBody.childCount
                                for (indexOfChild in 0 until totalChildren) {
                                    val dataPurposeBody = dataPurposesBody.getChildAt(indexOfChild) as TextView

                                    dataPurposeBody.text = service.dataPurposes[indexOfChild]
                                }
                            }
                            "technologiesUsed" -> {
                                val technologiesUsedTitleContainer = singleContainer.getChildAt(0) as TextView
                                technologiesUsedTitleContainer.text = uiSettings.labels.service.technologiesUsed.title

                                val technologiesUsedDescriptionContainer = singleContainer.getChildAt(1) as TextView
                                technologiesUsedDescriptionContainer.text = uiSettings.labels.service.technologiesUsed.description

                                val technologiesUsedBody = singleContainer.getChildAt(2) as FlexboxLayout
                                val totalChildren = technologiesUsedBody.childCount
                                for (indexOfChild in 0 until totalChildren) {
                                    val technologyUsedBody = technologiesUsedBody.getChildAt(indexOfChild) as TextView

                                    technologyUsedBody.text = service.technologiesUsed[indexOfChild]
                                }
                            }
                            "dataCollected" -> {
                                val dataCollectedTitleContainer = singleContainer.getChildAt(0) as TextView
                                dataCollectedTitleContainer.text = uiSettings.labels.service.dataCollected.title

                                val dataCollectedDescriptionContainer = singleContainer.getChildAt(1) as TextView
                                dataCollectedDescriptionContainer.text = uiSettings.labels.service.dataCollected.description

                                val dataCollectedBody = singleContainer.getChildAt(2) as FlexboxLayout
                                val totalChildren = dataCollectedBody.childCount
                                for (indexOfChild in 0 until totalChildren) {
                                    val dataCollected = dataCollectedBody.getChildAt(indexOfChild) as TextView

                                    dataCollected.text = service.dataCollected[indexOfChild]
                                }
                            }
                            "legalBasis" -> {
                                val legalBasisTitleContainer = singleContainer.getChildAt(0) as TextView
                                legalBasisTitleContainer.text = uiSettings.labels.service.legalBasis.title

                                val legalBasisDescriptionContainer = singleContainer.getChildAt(1) as TextView
                                legalBasisDescriptionContainer.text = uiSettings.labels.service.legalBasis.description

                                val legalBasisBody = singleContainer.getChildAt(2) as FlexboxLayout
                                val totalChildren = legalBasisBody.childCount
                                for (indexOfChild in 0 until totalChildren) {
                                    val legalBasis = legalBasisBody.getChildAt(indexOfChild) as TextView

                                    legalBasis.text = service.legalBasis[indexOfChild]
                                }
                            }
                            "processingLocation" -> {
                                val processingLocationTitleContainer = singleContainer.getChildAt(0) as TextView
                                processingLocationTitleContainer.text = uiSettings.labels.service.dataDistribution.processingLocationTitle

                                // Unlike the list sections, this section holds a single text view
                                // at child 1 below its title.
                                val processingLocation = singleContainer.getChildAt(1) as TextView

                                processingLocation.text = service.dataDistribution.processingLocation
                            }
                            "thirdPartyCountries" -> {
                                val thirdPartyCountriesTitleContainer = singleContainer.getChildAt(0) as TextView
                                thirdPartyCountriesTitleContainer.text = uiSettings.labels.service.dataDistribution.thirdPartyCountriesTitle

                                val thirdPartyCountries = singleContainer.getChildAt(1) as TextView

                                thirdPartyCountries.text = service.dataDistribution.thirdPartyCountries
                            }
                            "dataRecipients" -> {
                                val dataRecipientsTitleContainer = singleContainer.getChildAt(0) as TextView
                                dataRecipientsTitleContainer.text = uiSettings.labels.service.dataRecipientsTitle

                                val dataRecipientsBody = singleContainer.getChildAt(1) as FlexboxLayout
                                val totalChildren = dataRecipientsBody.childCount
                                for (indexOfChild in 0 until totalChildren) {
                                    val dataRecipient = dataRecipientsBody.getChildAt(indexOfChild) as TextView

                                    dataRecipient.text = service.dataRecipients[indexOfChild]
                                }
                            }
                            "retentionPeriod" -> {
                                val retentionPeriodTitleContainer = singleContainer.getChildAt(0) as TextView
                                retentionPeriodTitleContainer.text = uiSettings.labels.service.retentionPeriodTitle

                                val retentionPeriodDescription = singleContainer.getChildAt(1) as TextView

                                retentionPeriodDescription.text = service.retentionPeriodDescription
                            }
                            "privacyPolicy" -> {
                                val privacyPolicyTitleContainer = singleContainer.getChildAt(0) as TextView
                                privacyPolicyTitleContainer.text = uiSettings.labels.service.urls.privacyPolicyTitle

                                // Child 1 of the link row holds the URL text; child 0 of the row
                                // is left as it was.
                                val privacyPolicyContainer = singleContainer.getChildAt(1) as FlexboxLayout
                                val privacyPolicyBody = privacyPolicyContainer.getChildAt(1) as TextView

                                val privacyPolicyURL = service.urls.privacyPolicy

                                privacyPolicyBody.text = privacyPolicyURL

                                // The URL is normalised once, when labels are updated, and that
                                // value is captured by the listener; a new listener replaces the
                                // one set on the previous update.
                                val validURL = getValidUrl(privacyPolicyURL)
                                privacyPolicyContainer.setOnClickListener {
                                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(validURL))
                                    // Opens the link with the Context given to the constructor; no
                                    // check is made that an activity can handle the intent.
                                    context.startActivity(browserIntent)
                                }
                            }
                            "cookiePolicy" -> {
                                val cookiePolicyTitleContainer = singleContainer.getChildAt(0) as TextView
                                cookiePolicyTitleContainer.text = uiSettings.labels.service.urls.cookiePolicyTitle

                                val cookiePolicyContainer = singleContainer.getChildAt(1) as FlexboxLayout
                                val cookiePolicyBody = cookiePolicyContainer.getChildAt(1) as TextView

                                val cookiePolicyURL = service.urls.cookiePolicy

                                cookiePolicyBody.text = cookiePolicyURL

                                // Same pattern as the privacy policy link: the normalised URL is
                                // computed now and captured by the click listener.
                                val validURL = getValidUrl(cookiePolicyURL)
                                cookiePolicyContainer.setOnClickListener {
                                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(validURL))
                                    context.startActivity(browserIntent)
                                }
                            }
                            "optOut" -> {
                                val optOutTitleContainer = singleContainer.getChildAt(0) as TextView
                                optOutTitleContainer.text = uiSettings.labels.service.urls.optOutTitle

                                val optOutContainer = singleContainer.getChildAt(1) as FlexboxLayout
                                val optOutBody = optOutContainer.getChildAt(1) as TextView

                                val optOutURL = service.urls.optOut

                                optOutBody.text = optOutURL

                                // The opt-out link follows the same text-then-listener steps, so
                                // each update replaces the row's listener with one for the current
                                // URL.
                                val validURL = getValidUrl(optOutURL)
                                optOutContainer.setOnClickListener {
                                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(validURL))
                                    context.startActivity(browserIntent)
                                }
                            }
                            "consentHistory" -> {
                                val consentHistoryTitleContainer = singleContainer.getChildAt(0) as TextView
                                consentHistoryTitleContainer.text = uiSettings.labels.service.history.title

                                val consentHistoryDescriptionContainer = singleContainer.getChildAt(1) as TextView
                                consentHistoryDescriptionContainer.text = uiSettings.labels.service.history.description

                                // Child 2 is the history table; row 0 is the header row, whose two
                                // cells get the decision and date labels.
                                val serviceHistoryTable = singleContainer.getChildAt(2) as TableLayout
                                val tableHeader = serviceHistoryTable.getChildAt(0) as TableRow

                                val decisionHeader = tableHeader.getChildAt(0) as TextView
                                decisionHeader.text = uiSettings.labels.general.decision

                                val datadeHeader = tableHeader.getChildAt(1) as TextView
                                datadeHeader.text = uiSettings.labels.general.date

                                val totalHistory = serviceHistoryTable.childCount
                                // Table row n maps to history entry n - 1; for example row 3 shows
                                // history[2]. The table must not have more data rows than the
                                // service has history entries, or the lookup throws.
                                for (indexOfHistory in 1 until totalHistory) {
                                    val tableBody = serviceHistoryTable.getChildAt(indexOfHistory) as TableRow
                                    val decisionHistory = tableBody.getChildAt(0) as LinearLayout
                                    // Only the decision text at child 1 of the first cell is
                                    // rewritten; the date cell of each row keeps its existing
                                    // text.
                                    val decisionHistoryBody = decisionHistory.getChildAt(1) as TextView

                                    // A true status shows the consent-given label and a false
                                    // status shows the consent-not-given label.
                                    decisionHistoryBody.text = if (service.consent.history[(indexOfHistory - 1)].status) {
                                        uiSettings.labels.general.consentGiven
                                    } else {
                                        uiSettings.labels.general.consentNotGiven
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                }

                // Advanced once per service, after all of that card's sections are done, so the
                // index stays in step with the order used in init.
                indexOfCardList ++
            }
        }
    }
}
