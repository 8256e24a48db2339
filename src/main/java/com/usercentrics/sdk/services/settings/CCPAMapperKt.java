/*
 * Converts an ApiSettings object into the CCPA screen model and the CCPA option values. The
 * optional CCPA block is fetched again and null-checked for every field. When the block or the
 * field is absent, the code falls back to a default: empty strings, fixed English labels, the
 * BANNER and CENTER variants, the US_CA_ONLY region or 365 days. Customization, language, links,
 * powered-by data and general labels come from SettingsMapperKt, and the overlay flags come from
 * UtilsKt. The two methods share no state and can be called in either order.
 */
package com.usercentrics.sdk.services.settings;

import com.usercentrics.sdk.models.api.ApiCCPA;
import com.usercentrics.sdk.models.api.ApiSettings;
import com.usercentrics.sdk.models.ccpa.CCPAButtons;
import com.usercentrics.sdk.models.ccpa.CCPAFirstLayer;
import com.usercentrics.sdk.models.ccpa.CCPAOptions;
import com.usercentrics.sdk.models.ccpa.CCPARegion;
import com.usercentrics.sdk.models.ccpa.CCPASecondLayer;
import com.usercentrics.sdk.models.ccpa.CCPAUISettings;
import com.usercentrics.sdk.models.ccpa.FirstLayerVariant;
import com.usercentrics.sdk.models.ccpa.SecondLayerVariant;
import com.usercentrics.sdk.models.gdpr.FirstLayerDescription;
import com.usercentrics.sdk.models.gdpr.Labels;
import com.usercentrics.sdk.models.gdpr.Tabs;
import com.usercentrics.sdk.models.settings.Button;
import com.usercentrics.sdk.models.settings.Customization;
import com.usercentrics.sdk.models.settings.Label;
import com.usercentrics.sdk.models.settings.Language;
import com.usercentrics.sdk.models.settings.Links;
import com.usercentrics.sdk.models.settings.PoweredBy;

public final class CCPAMapperKt {
    /**
     * Reshow interval that mapCCPAOptions uses only when the settings have no CCPA block at all.
     */
    public static final int DEFAULT_REFRESH_DAYS = 365;

    /**
     * Builds the buttons, the first layer and the second layer from the block, then wraps them
     * with the shared settings pieces; the second argument to CCPAUISettings is always the literal
     * true.
     */
    public static final CCPAUISettings mapCCCPAUISettings(ApiSettings apiSettings) {
        Customization customization = SettingsMapperKt.mapCustomization(apiSettings);
        Language language = SettingsMapperKt.mapLanguage(apiSettings);
        Links links = SettingsMapperKt.mapLinks(apiSettings);
        PoweredBy poweredBy = SettingsMapperKt.mapPoweredBy(apiSettings);
        boolean privacyButtonIsVisible = apiSettings.getPrivacyButtonIsVisible();
        // Privacy button: its visibility comes from the settings, with an empty label and no URL.
        Button button = new Button(privacyButtonIsVisible, "", (String) null);
        ApiCCPA ccpa = apiSettings.getCcpa();
        // Falls back to a fixed English opt-out label when either the block or its label is
        // missing.
        String optOutNoticeLabel = ccpa != null ? ccpa.getOptOutNoticeLabel() : null;
        if (optOutNoticeLabel == null) {
            optOutNoticeLabel = "Do not sell my personal information";
        }
        Label label2 = new Label(optOutNoticeLabel);
        ApiCCPA ccpa2 = apiSettings.getCcpa();
        String btnSave = ccpa2 != null ? ccpa2.getBtnSave() : null;
        if (btnSave == null) {
            btnSave = "okay";
        }
        Label label3 = new Label(btnSave);
        boolean btnMoreInfoIsVisible = apiSettings.getBtnMoreInfoIsVisible();
        // The more-info button ignores the CCPA block: its label comes from the general labels and
        // its URL from the top-level settings.
        String btnMore = apiSettings.getLabels().getBtnMore();
        String moreInfoButtonUrl = apiSettings.getMoreInfoButtonUrl();
        Button button2 = new Button(btnMoreInfoIsVisible, btnMore, moreInfoButtonUrl);
        // The arguments are in this order: save label, more-info button, opt-out label.
        CCPAButtons ccpaButtons = new CCPAButtons(label3, button2, label2);
        ApiCCPA ccpa3 = apiSettings.getCcpa();
        String firstLayerDescription = ccpa3 != null ? ccpa3.getFirstLayerDescription() : null;
        if (firstLayerDescription == null) {
            firstLayerDescription = "";
        }
        ApiCCPA ccpa4 = apiSettings.getCcpa();
        String firstLayerMobileDescription = ccpa4 != null ? ccpa4.getFirstLayerMobileDescription() : null;
        if (firstLayerMobileDescription == null) {
            firstLayerMobileDescription = "";
        }
        ApiCCPA ccpa5 = apiSettings.getCcpa();
        // Without a block the mobile description is marked inactive, so the empty mobile text is
        // not meant to replace the main one.
        boolean firstLayerMobileDescriptionIsActive = ccpa5 != null ? ccpa5.getFirstLayerMobileDescriptionIsActive() : false;
        FirstLayerDescription description = new FirstLayerDescription(firstLayerDescription, firstLayerMobileDescription, firstLayerMobileDescriptionIsActive);
        // The language switch flag must be present once a CCPA block exists
        boolean firstLayerShowLanguageSwitch = apiSettings.getCcpa() != null ? !apiSettings.getCcpa().getFirstLayerHideLanguageSwitch() : true;
        // Overlay is decided from the whole settings object, not from the CCPA block.
        boolean firstLayerOverlayEnabled = UtilsKt.isFirstLayerOverlayEnabled(apiSettings);
        ApiCCPA ccpa6 = apiSettings.getCcpa();
        String firstLayerTitle = ccpa6 != null ? ccpa6.getFirstLayerTitle() : null;
        if (firstLayerTitle == null) {
            firstLayerTitle = "";
        }
        ApiCCPA ccpa7 = apiSettings.getCcpa();
        FirstLayerVariant firstLayerVariant = ccpa7 != null ? ccpa7.getFirstLayerVariant() : null;
        if (firstLayerVariant == null) {
            // A missing block or variant gives a banner-style first layer.
            firstLayerVariant = FirstLayerVariant.BANNER;
        }
        CCPAFirstLayer ccpaFirstLayer = new CCPAFirstLayer(description, firstLayerShowLanguageSwitch, firstLayerOverlayEnabled, firstLayerTitle, firstLayerVariant);
        Labels labels = SettingsMapperKt.mapUILabels(apiSettings);
        ApiCCPA ccpa8 = apiSettings.getCcpa();
        String secondLayerDescription = ccpa8 != null ? ccpa8.getSecondLayerDescription() : null;
        if (secondLayerDescription == null) {
            secondLayerDescription = "";
        }
        // The block stores "hide" flags, so the value is negated: with hide=false, or with no
        // block, the switch is shown.
        boolean secondLayerShowLanguageSwitch = apiSettings.getCcpa() != null ? !apiSettings.getCcpa().getSecondLayerHideLanguageSwitch() : true;
        boolean secondLayerOverlayEnabled = UtilsKt.isSecondLayerOverlayEnabled(apiSettings);
        // Both tabs are visible; the categories tab uses the general categories label, while the
        // services tab always reads "Services".
        Tabs tabs = new Tabs(new Button(true, apiSettings.getLabels().getCategories(), (String) null), new Button(true, "Services", (String) null));
        ApiCCPA ccpa9 = apiSettings.getCcpa();
        String secondLayerTitle = ccpa9 != null ? ccpa9.getSecondLayerTitle() : null;
        if (secondLayerTitle == null) {
            secondLayerTitle = "";
        }
        ApiCCPA ccpa10 = apiSettings.getCcpa();
        SecondLayerVariant secondLayerVariant = ccpa10 != null ? ccpa10.getSecondLayerVariant() : null;
        if (secondLayerVariant == null) {
            // A missing block or variant gives a centered second layer.
            secondLayerVariant = SecondLayerVariant.CENTER;
        }
        CCPASecondLayer ccpaSecondLayer = new CCPASecondLayer(secondLayerDescription, secondLayerShowLanguageSwitch, secondLayerOverlayEnabled, tabs, secondLayerTitle, secondLayerVariant);
        return new CCPAUISettings(customization, true, language, links, poweredBy, button, ccpaButtons, ccpaFirstLayer, labels, ccpaSecondLayer);
    }

    /**
     * Reads five option values from the CCPA block. Without the block the result is: no IAB
     * agreement, inactive, US_CA_ONLY, 365 reshow days, and not shown on page load.
     */
    public static final CCPAOptions mapCCPAOptions(ApiSettings settings) {
        ApiCCPA ccpa = settings.getCcpa();
        // Stays false unless a block exists to supply its own flag.
        boolean isActive = false;
        boolean iabAgreementExists = ccpa != null ? ccpa.getIabAgreementExists() : false;
        ApiCCPA ccpa2 = settings.getCcpa();
        if (ccpa2 != null) {
            isActive = ccpa2.isActive();
        }
        ApiCCPA ccpa3 = settings.getCcpa();
        CCPARegion region = ccpa3 != null ? ccpa3.getRegion() : null;
        if (region == null) {
            // A missing block or region limits the scope to US_CA_ONLY.
            region = CCPARegion.US_CA_ONLY;
        }
        ApiCCPA ccpa4 = settings.getCcpa();
        // getReshowAfterDays() returns an int, so a present block always supplies its own value.
        int reshowAfterDays = ccpa4 != null ? ccpa4.getReshowAfterDays() : DEFAULT_REFRESH_DAYS;
        ApiCCPA ccpa5 = settings.getCcpa();
        // showOnPageLoad falls back to false when there is no block.
        return new CCPAOptions(iabAgreementExists, isActive, region, reshowAfterDays, ccpa5 != null ? ccpa5.getShowOnPageLoad() : false);
    }
}
