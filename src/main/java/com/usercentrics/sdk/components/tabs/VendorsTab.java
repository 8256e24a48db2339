/*
 * Builds the vertical content of a vendors tab. When tcfData has vendors it adds an IAB section
 * with one VendorCard per vendor; it then always adds a non-IAB header followed by one ServiceCard
 * for every service of every category, and last a copyable controller id when one is given. Each
 * ServiceCard goes to saveServiceCard by service id and carries a ServiceToggleHandler that calls
 * back into the package-visible addUserDecision and synchronizeNonIab fields.
 */
package com.usercentrics.sdk.components.tabs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.components.CopyView;
import com.usercentrics.sdk.containers.tcf.TCFTabsHelper;
import com.usercentrics.sdk.models.settings.Category;
import com.usercentrics.sdk.models.settings.Service;
import com.usercentrics.sdk.models.tcf.TCFUISettings;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.utils.UIUtilsKt;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

import unnamed.PropsMapper;
import unnamed.VendorProps;

public final class VendorsTab {
    private final Context context;

    public final LinearLayout getContainer() {
        return this.container;
    }

    public final void setContainer(LinearLayout container) {
        this.container = container;
    }

    /**
     * Receives each non-IAB service card, with its service id, as soon as the card is built.
     */
    private final Function2<String, ServiceCard, Unit> saveServiceCard;

    /**
     * Passed by ServiceToggleHandler to TCFToggleHandlersKt on every service toggle.
     */
    final Function2<String, Boolean, Unit> addUserDecision;

    /**
     * Called with the category id, the service id and the new state after each service toggle.
     */
    final Function3<String, String, Boolean, Unit> synchronizeNonIab;
    private final TCFUISettings uiSettings;
    private final TCFData tcfData;
    private LinearLayout container;

    /**
     * Builds a labelled block: a small title in the secondary color above a CopyView showing the
     * given text, with 24 units of margin above and below.
     */
    private final LinearLayout createCopyInfo(Context context, String title, String copy) {
        int copyPadding = UIUtilsKt.getIntPixels(context, 24);
        LinearLayout.LayoutParams copyContainerParams = new LinearLayout.LayoutParams(-1, -2);
        copyContainerParams.setMargins(0, copyPadding, 0, copyPadding);
        LinearLayout copyContainer = new LinearLayout(context);
        copyContainer.setOrientation(1);
        copyContainer.setLayoutParams(copyContainerParams);
        TextView controllerLabel = new TextView(context);
        controllerLabel.setText(title);
        controllerLabel.setTypeface(Theme.INSTANCE.getFontRegular());
        controllerLabel.setTextColor(Theme.INSTANCE.getFontColorPalette().getSecondary());
        controllerLabel.setTextSize(2, Theme.INSTANCE.getSmallSize());
        copyContainer.addView(controllerLabel);
        copyContainer.addView(new CopyView(context, copy, UIUtilsKt.getIntPixels(context, 4)).getContainer());
        return copyContainer;
    }

    public VendorsTab(Context context, TCFData tcfData, List<Category> categories, String controllerId,
            TCFUISettings uiSettings, Function2<? super String, ? super Boolean, Unit> addUserDecision,
            Function2<? super String, ? super ServiceCard, Unit> saveServiceCard,
            Function3<? super String, ? super String, ? super Boolean, Unit> synchronizeNonIab) {
        this.context = context;
        this.tcfData = tcfData;
        this.uiSettings = uiSettings;
        this.addUserDecision = (Function2<String, Boolean, Unit>) addUserDecision;
        this.saveServiceCard = (Function2<String, ServiceCard, Unit>) saveServiceCard;
        this.synchronizeNonIab = (Function3<String, String, Boolean, Unit>) synchronizeNonIab;
        // Full width, wrapping height and vertical, matching the layout PurposesTab uses.
        this.container = new LinearLayout(context);
        this.container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.container.setOrientation(1);

        if (!this.tcfData.getVendors().isEmpty()) {
            // Cards are built from PropsMapper's output, so their number follows that output
            // rather than the raw vendor list.
            Iterable vendors = PropsMapper.Companion.vendors(this.tcfData);
            String sectionTitle = this.uiSettings.getLabels().getGeneral().getIabVendors();
            this.container.addView(TCFTabsHelper.Companion.createSectionTitle(this.context, sectionTitle, 16));

            for (VendorProps it : (Iterable<VendorProps>) vendors) {
                // Each vendor card gets the consent and legitimate-interest toggle labels from
                // uiSettings.
                LinearLayout vendorContainer = new VendorCard(this.context, this.container, this.uiSettings, this.tcfData,
                        this.uiSettings.getToggles().getConsent().getLabel(),
                        this.uiSettings.getToggles().getLegitimateInterest().getLabel(), it.getVendor()).getCard()
                        .getContainer();
                this.container.addView(vendorContainer);
            }
        }

        String sectionTitle = this.uiSettings.getLabels().getGeneral().getNonIabVendors();
        // Added even when there are no categories or services.
        this.container.addView(TCFTabsHelper.Companion.createSectionTitle(this.context, sectionTitle, 16));

        int categoryIndex = 0;
        for (Iterator<Category> categoryIterator = categories.iterator(); categoryIterator.hasNext(); ++categoryIndex) {
            Category category = categoryIterator.next();
            // Both counters throw once they wrap negative after more than Integer.MAX_VALUE items.
            if (categoryIndex < 0) {
                CollectionsKt.throwIndexOverflow();
            }

            int serviceIndex = 0;
            for (Iterator<Service> serviceIterator = category.getServices().iterator(); serviceIterator.hasNext(); ++serviceIndex) {
                Service service = serviceIterator.next();
                if (serviceIndex < 0) {
                    CollectionsKt.throwIndexOverflow();
                }

                // only the very first service card gets the extra top spacing
                ServiceCard card = new ServiceCard(this.context, this.container, service,
                        this.uiSettings.getLabels().getNonTCFLabels(), category.getSlug(), category.getLabel(),
                        service.getId(), categoryIndex == 0 && serviceIndex == 0 ? Integer.valueOf(16) : null, null,
                        new ServiceToggleHandler(service, category, categoryIndex, this));
                LinearLayout serviceContainer = card.getCard().getContainer();
                // Reported before the view is attached, and a service id that repeats across
                // categories is reported once per card.
                this.saveServiceCard.invoke(service.getId(), card);
                this.container.addView(serviceContainer);
            }
        }

        // Empty or whitespace-only ids add nothing.
        if (!StringsKt.isBlank(controllerId)) {
            String controllerLabel = this.uiSettings.getLabels().getNonTCFLabels().getGeneral().getControllerId();
            LinearLayout copyInfo = this.createCopyInfo(this.context, controllerLabel, controllerId);
            // Tagged so the block can be found in the container by the string "controllerId".
            copyInfo.setTag("controllerId");
            this.container.addView(copyInfo);
        }
    }
}
