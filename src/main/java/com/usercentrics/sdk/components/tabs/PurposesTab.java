/*
 * Builds the vertical content of a purposes tab in a fixed order: purposes and special purposes,
 * then features and special features, then one Card per category. The two IAB section headers
 * appear only when their lists are non-empty, while the non-IAB header is always added.
 * Special-feature cards are kept in specialFeatureCards by id, and each category Card goes to
 * saveCategoryCard by slug. The handler objects and ServiceClickListener reach back into
 * createContent and the package-visible fields categories, addUserDecision and synchronizeNonIab.
 */
package com.usercentrics.sdk.components.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.components.Card;
import com.usercentrics.sdk.components.Divider;
import com.usercentrics.sdk.components.Switch;
import com.usercentrics.sdk.containers.tcf.TCFTabsHelper;
import com.usercentrics.sdk.models.settings.Category;
import com.usercentrics.sdk.models.settings.Service;
import com.usercentrics.sdk.models.tcf.TCFUISettings;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFFeature;
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose;
import com.usercentrics.sdk.utils.CommonUtilsKt;
import com.usercentrics.sdk.utils.UIUtilsKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import unnamed.PropsMapper;
import unnamed.PurposeProps;
import unnamed.SpecialFeatureProps;

public final class PurposesTab {
    /**
     * Called with a category slug, a service id or null, and the new checked state after every
     * category or service toggle.
     */
    final Function3<String, String, Boolean, Unit> synchronizeNonIab;
    private final TCFUISettings uiSettings;
    private final Function2<String, Card, Unit> saveCategoryCard;

    final Function2<String, Boolean, Unit> addUserDecision;
    private LinearLayout container;
    private final TCFData tcfData;
    private final Context context;
    /**
     * Insertion-ordered map from a special-feature id, as a string, to its card; it is filled in
     * the constructor and can be replaced through the setter.
     */
    private Map<String, PurposeCard> specialFeatureCards;

    /**
     * Kept as given, and CategoryToggleHandler passes the whole list along when a category is
     * toggled.
     */
    final List<Category> categories;

    public final LinearLayout getContainer() {
        return this.container;
    }

    public final void setContainer(LinearLayout container) {
        this.container = container;
    }

    public final Map<String, PurposeCard> getSpecialFeatureCards() {
        return this.specialFeatureCards;
    }

    public final void setSpecialFeatureCards(Map<String, PurposeCard> specialFeatureCards) {
        this.specialFeatureCards = specialFeatureCards;
    }

    /**
     * Builds a fresh section for one category: a divider, then one row per service holding a
     * switch and the service name. Every call creates new views.
     */
    final LinearLayout createContent(Category category) {
        LinearLayout section = new LinearLayout(this.context);
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT, and orientation 1 is vertical.
        section.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        section.setOrientation(1);
        Divider divider = new Divider(this.context, 12);
        section.addView(divider.getContainer());
        int idx = 0;

        for (Iterator<Service> iterator = category.getServices().iterator(); iterator.hasNext(); ++idx) {
            Service service = iterator.next();
            // Throws once the counter wraps negative after more than Integer.MAX_VALUE services.
            if (idx < 0) {
                CollectionsKt.throwIndexOverflow();
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            // every row except the last one gets a bottom margin
            if (idx < CollectionsKt.getLastIndex(category.getServices())) {
                // With three services getLastIndex returns 2, so rows 0 and 1 get the margin and
                // row 2 gets none; an empty list adds no rows at all.
                params.setMargins(0, 0, 0, UIUtilsKt.getIntPixels(this.context, 12));
            }

            FlexboxLayout serviceRow = new FlexboxLayout(this.context);
            serviceRow.setLayoutParams(params);
            // Flex direction 0 lays the switch and the name side by side in a row, and align value
            // 2 centers them across it.
            serviceRow.setFlexDirection(0);
            serviceRow.setAlignItems(2);
            serviceRow.setTag(service.getId());

            Switch switcher = new Switch(this.context);
            SwitchCompat serviceSwitch = switcher.createSwitch(true);
            // Essential services are shown as on and disabled, so the user cannot change them and
            // their listener receives no clicks.
            if (service.isEssential()) {
                serviceSwitch.setChecked(true);
                serviceSwitch.setEnabled(false);
            } else {
                serviceSwitch.setChecked(service.getConsent().getStatus());
            }

            serviceSwitch.setOnClickListener(new ServiceClickListener(serviceSwitch, service, this, category, section));

            TextView serviceName = new TextView(this.context);
            serviceName.setText(service.getName());
            serviceName.setTypeface(Theme.INSTANCE.getFontRegular());
            serviceName.setTextColor(Theme.INSTANCE.getFontColorPalette().getPrimary());
            serviceName.setTextSize(2, Theme.INSTANCE.getSmallSize());
            serviceName.setPadding(UIUtilsKt.getIntPixels(this.context, 8), 0, 0, 0);
            // Fixes the name's width to the space left beside the switch, so long names wrap
            // instead of widening the row.
            serviceName.setWidth(this.getTextWidth(serviceSwitch.getMinimumWidth()));
            serviceRow.addView(serviceSwitch);
            serviceRow.addView(serviceName);
            section.addView(serviceRow);
        }

        return section;
    }

    /**
     * Subtracts from the screen width two 16-unit paddings, a 10-pixel stroke, two 12-unit card
     * paddings, the switch width and an 8-unit gap. If getIntPixels gives 48, 36 and 24 for 16, 12
     * and 8, a 1080-pixel screen with a 100-pixel switch leaves 1080-96-10-72-100-24 = 778. Narrow
     * screens can push the result to zero or below.
     */
    private final int getTextWidth(int switchWith) {
        Resources resources = this.context.getResources();
        int screenWith = resources.getDisplayMetrics().widthPixels;
        int horizontalPadding = UIUtilsKt.getIntPixels(this.context, 16) * 2;
        // Taken as raw pixels, not passed through getIntPixels like the other terms.
        int strokeWidth = 10;
        int cardHorizontalPadding = UIUtilsKt.getIntPixels(this.context, 12) * 2;
        int spaceBetweenSwitchAndName = UIUtilsKt.getIntPixels(this.context, 8);
        return screenWith - horizontalPadding - strokeWidth - cardHorizontalPadding - switchWith - spaceBetweenSwitchAndName;
    }

    /**
     * Builds the whole tab eagerly: the container is complete, and every category card has been
     * reported to saveCategoryCard, by the time the constructor returns.
     */
    public PurposesTab(Context context, TCFData tcfData, List<Category> categories, TCFUISettings uiSettings,
            Function2<? super String, ? super Boolean, Unit> addUserDecision,
            Function2<? super String, ? super Card, Unit> saveCategoryCard,
            Function3<? super String, ? super String, ? super Boolean, Unit> synchronizeNonIab) {
        this.context = context;
        this.tcfData = tcfData;
        this.categories = categories;
        this.uiSettings = uiSettings;
        // Unchecked casts narrow the wildcard function types so the fields can be invoked with
        // plain String, Boolean and Card arguments.
        this.addUserDecision = (Function2<String, Boolean, Unit>) addUserDecision;
        this.saveCategoryCard = (Function2<String, Card, Unit>) saveCategoryCard;
        this.synchronizeNonIab = (Function3<String, String, Boolean, Unit>) synchronizeNonIab;
        this.container = new LinearLayout(context);
        this.specialFeatureCards = new LinkedHashMap<>();
        this.container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.container.setOrientation(1);

        // This section appears when purposes or special purposes are non-empty. Special features
        // go under features.
        if (!this.tcfData.getPurposes().isEmpty() || !this.tcfData.getSpecialPurposes().isEmpty()) {
            Iterable purposes = PropsMapper.Companion.purposes(this.tcfData);
            String sectionTitle = this.uiSettings.getLabels().getGeneral().getPurposes();
            this.container.addView(TCFTabsHelper.Companion.createSectionTitle(this.context, sectionTitle, 16));

            for (PurposeProps it : (Iterable<PurposeProps>) purposes) {
                // No label callback: the toggle labels stay as given
                LinearLayout purposeContainer = new PurposeCard(this.context, this.container, this.tcfData,
                        this.uiSettings.getToggles().getConsent().getLabel(),
                        this.uiSettings.getToggles().getLegitimateInterest().getLabel(), it.getPurpose(), null)
                        .getCard().getContainer();
                this.container.addView(purposeContainer);
            }

            // Special purposes and features get empty toggle labels, unlike the regular purposes,
            // which get the consent and legitimate-interest labels.
            for (TCFSpecialPurpose specialPurpose : this.tcfData.getSpecialPurposes()) {
                LinearLayout purposeContainer = new PurposeCard(this.context, this.container, this.tcfData, "", "",
                        specialPurpose, null).getCard().getContainer();
                this.container.addView(purposeContainer);
            }
        }

        if (!this.tcfData.getFeatures().isEmpty() || !this.tcfData.getSpecialFeatures().isEmpty()) {
            String sectionTitle = this.uiSettings.getLabels().getGeneral().getFeatures();
            this.container.addView(TCFTabsHelper.Companion.createSectionTitle(this.context, sectionTitle, 16));

            for (TCFFeature feature : this.tcfData.getFeatures()) {
                LinearLayout featureContainer = new PurposeCard(this.context, this.container, this.tcfData, "", "",
                        feature, null).getCard().getContainer();
                this.container.addView(featureContainer);
            }

            for (SpecialFeatureProps it : PropsMapper.Companion.specialFeatures(this.tcfData)) {
                // The starting label follows the special feature's current consent: the on label
                // when it is true, the off label when it is false.
                String label = it.getSpecialFeature().getConsent()
                        ? this.uiSettings.getToggles().getSpecialFeaturesToggle().getOnLabel()
                        : this.uiSettings.getToggles().getSpecialFeaturesToggle().getOffLabel();
                PurposeCard special = new PurposeCard(this.context, this.container, this.tcfData, label, "",
                        it.getSpecialFeature(), new Function1() {
                            @Override
                            public Object invoke(Object consent) {
                                return this.invoke(((Boolean) consent).booleanValue());
                            }

                            public final String invoke(boolean consent) {
                                return consent ? PurposesTab.this.uiSettings.getToggles().getSpecialFeaturesToggle().getOnLabel() : PurposesTab.this.uiSettings.getToggles().getSpecialFeaturesToggle().getOffLabel();
                            }
                        });
                LinearLayout cardContainer = special.getCard().getContainer();
                // Keyed by the id's string form, so id 1 becomes "1"; a repeated id replaces the
                // earlier map entry while the earlier view stays in the container.
                this.specialFeatureCards.put(String.valueOf(it.getSpecialFeature().getId()), special);
                this.container.addView(cardContainer);
            }
        }

        // Added unconditionally, even with no categories, unlike the IAB section headers above.
        String sectionTitle = this.uiSettings.getLabels().getGeneral().getNonIabVendors();
        this.container.addView(TCFTabsHelper.Companion.createSectionTitle(this.context, sectionTitle, 16));

        for (Category category : this.categories) {
            // The card gets the category's status and essential flag, a CategoryToggleHandler for
            // its toggle, and a CategoryContentProvider that builds its service list through
            // createContent.
            Card card = new Card(this.context, this.container, null, null, category.getSlug(), category.getLabel(),
                    category.getDescription(), CommonUtilsKt.getCategoryStatus(category), category.isEssential(),
                    new CategoryToggleHandler(category, this), new CategoryContentProvider(category, this));
            LinearLayout cardContainer = card.getContainer();
            // Registered under the category slug before the view is attached, so two categories
            // with the same slug are both passed to the callback.
            this.saveCategoryCard.invoke(category.getSlug(), card);
            this.container.addView(cardContainer);
        }
    }
}
