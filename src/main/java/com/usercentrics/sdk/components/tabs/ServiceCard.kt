/*
 * Builds the expandable detail view for one consent service shown as a Card. The constructor first
 * turns each non-empty Service field into a ServiceSection stored in one of fourteen fixed slots.
 * It then creates the Card with a switch callback and a content factory. When that factory runs,
 * createContent walks the slots in order, skips empty ones and renders each section through
 * createServiceSection according to its type string. The consent-history section becomes a table
 * that shows only its three newest rows until a text toggle reveals the rest through
 * handleShowHide.
 */
package com.usercentrics.sdk.components.tabs

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.Card
import com.usercentrics.sdk.components.Link
import com.usercentrics.sdk.components.TableKt.getColumn
import com.usercentrics.sdk.components.TableKt.getDecisionColumn
import com.usercentrics.sdk.components.TableKt.getHeaderColumn
import com.usercentrics.sdk.components.TableKt.getHeaderRow
import com.usercentrics.sdk.components.TableKt.getTableRow
import com.usercentrics.sdk.models.dataFacade.ConsentHistory
import com.usercentrics.sdk.models.gdpr.Labels
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.utils.getFloatPixels
import com.usercentrics.sdk.utils.getFormattedLocalDate
import com.usercentrics.sdk.utils.getIntPixels
import com.usercentrics.sdk.utils.secondsToMillis

class ServiceCard (
    private val context: Context,
    parent: LinearLayout,
    private val service: Service,
    private val uiLabels: Labels,
    categorySlug: String,
    categoryName: String,
    cardTag: String,
    width: Int?,
    height: Int?,
    handleChange: (categorySlug: String, serviceId: String, categoryChange: Boolean, serviceSwitchStatus: Boolean) -> Unit
) {
    /**
     * Assigned in init right after the sections are built, so it is set once construction
     * finishes.
     */
    lateinit var card: Card;
    /**
     * Each index belongs to one kind of section, from the service description at 0 to the consent
     * history at 13, so the index fixes the display order. A slot stays null when its source field
     * is blank or empty, and createContent then leaves that section out.
     */
    private var serviceSections = MutableList<ServiceSection?>(14) { null };

    init {
        // Runs before the Card is built, so serviceSections is filled by the time createExpandableContent can
        // call createContent.
        createServiceSections();
        // The card's switch value is forwarded to handleChange together with this card's category
        // slug and service id, with categoryChange always false.
        card = Card(
            context,
            parent,
            width,
            height,
            cardTag,
            service.name,
            categoryName,
            service.consent.status,
            service.isEssential,
            handleChange = {
                value -> handleChange(categorySlug, service.id, false, value);
            },
            createExpandableContent = {
                createContent()
            }
        )
    }

    /**
     * Returns a vertical layout holding a top divider followed by one container per filled slot,
     * in slot order. Each call builds fresh views from the already-filled serviceSections.
     */
    private fun createContent(): LinearLayout {
        val layout = LinearLayout(context);
        layout.orientation = LinearLayout.VERTICAL;
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        val divider = View(context);
        val spacing = getIntPixels(context, 12);
        val dividerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            getIntPixels(context, 1)
        );
        // The 12dp margins above and below separate the card header from the detail sections.
        dividerParams.setMargins(0, spacing, 0, spacing);
        divider.layoutParams = dividerParams;
        divider.setBackgroundColor(Theme.fontColorPalette.tertiary);
        layout.addView(divider);

        serviceSections.forEach { section ->
            if (section == null) {
                return@forEach
            }
            // The consent history gets an extra divider with no top margin, because the section
            // before it already ends with createServiceSection's 12dp bottom margin.
            if (section.tag == "consentHistory") {
                val table_divider = View(context);
                val tableDividerParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getIntPixels(context, 1)
                );
                tableDividerParams.setMargins(0, 0, 0, spacing);
                table_divider.layoutParams = tableDividerParams;
                table_divider.setBackgroundColor(Theme.fontColorPalette.tertiary);
                table_divider.tag = "divider";
                layout.addView(table_divider);
            }
            layout.addView(createServiceSection(section))
        }

        return layout;
    }

    /**
     * Sorts the entries newest first and puts the header row at child index 0, followed by one row
     * per entry. For example, five entries give a childCount of 6: rows 1 to 3 are visible and
     * rows 4 and 5 start hidden. createServiceSection and handleShowHide both rely on this
     * header-first layout.
     */
    private fun createHistoryTable(history: List<ConsentHistory>): TableLayout {
        val sortedHistory = history.sortedByDescending { it.timestampInSeconds }

        val tableParams = TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT
        )
        tableParams.setMargins(0, getIntPixels(context, 8), 0, 0);

        val table = TableLayout(context);
        table.layoutParams = tableParams;
        table.setStretchAllColumns(true);

        val header = getHeaderRow(context);
        val decisionCol = getHeaderColumn(context, 1, uiLabels.general.decision)
        val dateCol = getHeaderColumn(context, 2, uiLabels.general.date)
        header.addView(decisionCol);
        header.addView(dateCol);
        table.addView(header);

        sortedHistory.forEachIndexed { index, historyItem ->
            val row = getTableRow(context);
            // Only the three newest entries start visible, which matches the index 4 cutoff in
            // handleShowHide.
            row.visibility = if (index < 3) View.VISIBLE else View.GONE;

            val decisionText = if (historyItem.status) uiLabels.general.consentGiven else uiLabels.general.consentNotGiven
            val decisionCol = getDecisionColumn(context, historyItem.status, decisionText)
            // History timestamps are in seconds and are converted to milliseconds before being
            // formatted as a local date.
            val dateCol = getColumn(context, 2, getFormattedLocalDate(historyItem.timestampInSeconds.secondsToMillis()))
            row.addView(decisionCol);
            row.addView(dateCol);

            table.addView(row);
        }

        return table;
    }

    /**
     * Builds one section container: the title is always shown, the description only when non-null,
     * then the content chosen by the type string. An unrecognised type adds no content view,
     * leaving just the title and description. The container carries the section tag and a 12dp
     * bottom margin.
     */
    private fun createServiceSection(serviceSection: ServiceSection): LinearLayout {
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 0, 0, getIntPixels(context, 12));

        val container = LinearLayout(context);
        container.orientation = LinearLayout.VERTICAL;
        container.layoutParams = layoutParams;

        val textViewParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textViewParams.setMargins(0, getIntPixels(context, 4), 0, 0);

        val title = TextView(context);
        title.text = serviceSection.title;
        title.typeface = Theme.fontRegular;
        title.setTextColor(Theme.fontColorPalette.secondary);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.smallSize);
        container.addView(title);

        val description = serviceSection.description;
        if (description != null) {
            val subtitle = TextView(context);
            subtitle.layoutParams = textViewParams;
            subtitle.text = description;
            subtitle.typeface = Theme.fontRegular;
            subtitle.setTextColor(Theme.fontColorPalette.primary);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize);
            // A blank description is still added, but as GONE, so it takes no space.
            if (description.isBlank()) {
                subtitle.visibility = View.GONE;
            }
            container.addView(subtitle);
        }

        val sectionType = serviceSection.type;
        val content: Any = serviceSection.content;
        val sectionTag = serviceSection.tag;
        // Each branch casts content to the type that createServiceSections pairs with it: String
        // for "text" and "link", List<String> for "list", and List<ConsentHistory> for "table". If
        // a String section were given other content, the as String cast would throw
        // ClassCastException.
        when (sectionType) {
            "text" -> {
                val textView = TextView(context);
                textView.layoutParams = textViewParams;
                val contentStr = content as String;
                textView.text = contentStr;
                textView.typeface = Theme.fontRegular;
                textView.setTextColor(Theme.fontColorPalette.primary);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize);
                if (contentStr.isBlank()) {
                    textView.visibility = View.GONE;
                }
                container.addView(textView);
            }
            "list" -> {
                // Each string becomes a bordered chip in a row-wrapping FlexboxLayout, so long
                // lists flow onto several lines.
                val contentList = content as List<String>;

                val flexboxLayoutParams = FlexboxLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                val flexboxLayout = FlexboxLayout(context);
                flexboxLayout.layoutParams = flexboxLayoutParams
                flexboxLayout.flexDirection = FlexDirection.ROW;
                flexboxLayout.flexWrap = FlexWrap.WRAP;

                contentList.forEach {
                    val padding = getIntPixels(context, 8);
                    val background = GradientDrawable();
                    background.shape = GradientDrawable.RECTANGLE;
                    background.cornerRadius = getFloatPixels(context, 2);
                    background.setColor(Theme.fontColorPalette.quaternary);
                    background.setStroke(getIntPixels(context, 1), Theme.fontColorPalette.tertiary);

                    val textViewLayout = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // With 8dp padding, each chip gets 4dp above and below and an 8dp gap to its
                    // right neighbour.
                    val bottomSpacing = padding / 2;
                    textViewLayout.setMargins(0, bottomSpacing, padding, bottomSpacing);

                    val textView = TextView(context)
                    textView.setTextColor(Theme.fontColorPalette.primary);
                    textView.layoutParams = textViewLayout;
                    textView.text = it;
                    textView.background = background;
                    textView.typeface = Theme.fontRegular;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize);
                    textView.setPadding(padding, padding, padding, padding);
                    flexboxLayout.addView(textView);
                };

                container.addView(flexboxLayout);
            }
            "link" -> {
                val contentStr = content as String;
                val link = Link(context, contentStr, contentStr, false, getIntPixels(context, 4));
                container.addView(link.container);
            }
            "table" -> {
                val table = createHistoryTable(content as List<ConsentHistory>);
                container.addView(table);

                // childCount includes the header row, so the toggle appears only for more than
                // three entries. For example, four entries give childCount 5, and 5 - 1 = 4 > 3.
                if ((table.childCount - 1) > 3) {
                    val toggle = TextView(context);
                    toggle.text = "Show all entries";
                    toggle.paintFlags = Paint.UNDERLINE_TEXT_FLAG;
                    toggle.typeface = Theme.fontRegular;
                    toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.smallSize);
                    toggle.setTextColor(Theme.fontColorPalette.primary);

                    toggle.setOnClickListener {
                        val newText: String;
                        if (toggle.text == "Show all entries") {
                            newText = "Show less";
                            handleShowHide(table, true);
                        } else {
                            newText = "Show all entries";
                            handleShowHide(table, false);
                        }
                        toggle.text = newText;
                    }
                    container.addView(toggle);
                }
            }
        }

        // The tag is set on the whole section container, for example "consentHistory" or
        // "privacyPolicy".
        container.tag = sectionTag;
        return container;
    }

    /**
     * Fills slots only for fields with content. A string must be non-blank, and a list is skipped
     * when it is empty or is exactly one blank entry; for example [""] is skipped, but ["a", ""]
     * is kept and renders a blank chip. The consent history only needs to be non-empty.
     */
    private fun createServiceSections() {
        if (!service.description.isBlank()) {
            this.serviceSections[0] = ServiceSection("text", uiLabels.service.descriptionTitle, null, service.description, "serviceDescription")
        }
        if (!service.processingCompany.name.isBlank()) {
            // The company name becomes the description and the address becomes the text content.
            // Only the name is checked, so a blank address produces a hidden content view.
            this.serviceSections[1] = ServiceSection("text", uiLabels.service.processingCompanyTitle, service.processingCompany.name, service.processingCompany.address, "processingCompany");
        }
        if (service.dataPurposes.isNotEmpty()
                && !(service.dataPurposes.size == 1 && service.dataPurposes[0].isBlank())) {
            this.serviceSections[2] = ServiceSection("list", uiLabels.service.dataPurposes.title, uiLabels.service.dataPurposes.description, service.dataPurposes, "dataPurposes")
        }
        if (service.technologiesUsed.isNotEmpty()
            && !(service.technologiesUsed.size == 1 && service.technologiesUsed[0].isBlank())) {
            this.serviceSections[3] = ServiceSection("list", uiLabels.service.technologiesUsed.title, uiLabels.service.technologiesUsed.description, service.technologiesUsed, "technologiesUsed")
        }
        if (service.dataCollected.isNotEmpty()
            && !(service.dataCollected.size == 1 && service.dataCollected[0].isBlank())) {
            this.serviceSections[4] = ServiceSection("list", uiLabels.service.dataCollected.title, uiLabels.service.dataCollected.description, service.dataCollected, "dataCollected")
        }
        if (service.legalBasis.isNotEmpty()
            && !(service.legalBasis.size == 1 && service.legalBasis[0].isBlank())) {
            this.serviceSections[5] = ServiceSection("list", uiLabels.service.legalBasis.title, uiLabels.service.legalBasis.description, service.legalBasis, "legalBasis")
        }
        if (!service.dataDistribution.processingLocation.isBlank()) {
            this.serviceSections[6] = ServiceSection("text", uiLabels.service.dataDistribution.processingLocationTitle, null, service.dataDistribution.processingLocation, "processingLocation")
        }
        if (!service.retentionPeriodDescription.isBlank()) {
            this.serviceSections[7] = ServiceSection("text", uiLabels.service.retentionPeriodTitle, null, service.retentionPeriodDescription, "retentionPeriod")
        }
        if (!service.dataDistribution.thirdPartyCountries.isBlank()) {
            this.serviceSections[8] = ServiceSection("text", uiLabels.service.dataDistribution.thirdPartyCountriesTitle, null, service.dataDistribution.thirdPartyCountries, "thirdPartyCountries")
        }
        if (service.dataRecipients.isNotEmpty()
            && !(service.dataRecipients.size == 1 && service.dataRecipients[0].isBlank())) {
            // Unlike the other list sections, data recipients have no description line.
            this.serviceSections[9] = ServiceSection("list", uiLabels.service.dataRecipientsTitle, null, service.dataRecipients, "dataRecipients")
        }
        if (!service.urls.privacyPolicy.isBlank()) {
            this.serviceSections[10] = ServiceSection("link", uiLabels.service.urls.privacyPolicyTitle, null, service.urls.privacyPolicy, "privacyPolicy")
        }
        if (!service.urls.cookiePolicy.isBlank()) {
            this.serviceSections[11] = ServiceSection("link", uiLabels.service.urls.cookiePolicyTitle, null, service.urls.cookiePolicy, "cookiePolicy")
        }
        if (!service.urls.optOut.isBlank()) {
            this.serviceSections[12] = ServiceSection("link", uiLabels.service.urls.optOutTitle, null, service.urls.optOut, "optOut")
        }
        if (service.consent.history.isNotEmpty()) {
            this.serviceSections[13] = ServiceSection("table", uiLabels.service.history.title, uiLabels.service.history.description, service.consent.history, "consentHistory")
        }
    }

    // Rows from index 4 on follow the header row and the first three entries, which always stay visible.
    private fun handleShowHide(table: TableLayout, showAll: Boolean) {
        // With five entries, children 4 and 5 change visibility while the header and rows 1 to 3
        // stay as they are. Showing all makes every row past the third visible, and hiding sets
        // them back to GONE.
        for (i in 4 until table.childCount) {
            val row = table.getChildAt(i);
            row.visibility = if (showAll) View.VISIBLE else View.GONE;
        }
    }
}
