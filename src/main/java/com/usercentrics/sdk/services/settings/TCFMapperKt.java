/*
 * Converts the TCF2 part of an ApiSettings object into the TCF option values and the TCF screen
 * model. Unlike the CCPA mapper, it calls getTcf2() without a null check each time it is used, so
 * both methods need the TCF2 block to be present. mapTCFOptions fills missing identifiers and
 * paths from build constants and fixed defaults. mapTCFUISettings copies labels almost one-to-one
 * into nested button, layer, label and toggle models, reusing the shared SettingsMapperKt and
 * UtilsKt helpers for the common pieces. The two methods are independent and stateless.
 */
package com.usercentrics.sdk.services.settings;

import com.usercentrics.sdk.BuildKonfig;
import com.usercentrics.sdk.models.api.ApiSettings;
import com.usercentrics.sdk.models.api.ApiTCF2ChangedPurposes;
import com.usercentrics.sdk.models.gdpr.Labels;
import com.usercentrics.sdk.models.settings.Button;
import com.usercentrics.sdk.models.settings.Customization;
import com.usercentrics.sdk.models.settings.Label;
import com.usercentrics.sdk.models.settings.Language;
import com.usercentrics.sdk.models.settings.Links;
import com.usercentrics.sdk.models.settings.PoweredBy;
import com.usercentrics.sdk.models.tcf.LabelOnOff;
import com.usercentrics.sdk.models.tcf.TCFButtons;
import com.usercentrics.sdk.models.tcf.TCFChangedPurposes;
import com.usercentrics.sdk.models.tcf.TCFFirstLayer;
import com.usercentrics.sdk.models.tcf.TCFFirstLayerDescription;
import com.usercentrics.sdk.models.tcf.TCFGeneralLabels;
import com.usercentrics.sdk.models.tcf.TCFLabels;
import com.usercentrics.sdk.models.tcf.TCFOptions;
import com.usercentrics.sdk.models.tcf.TCFScope;
import com.usercentrics.sdk.models.tcf.TCFSecondLayer;
import com.usercentrics.sdk.models.tcf.TCFTabs;
import com.usercentrics.sdk.models.tcf.TCFUISettings;
import com.usercentrics.sdk.models.tcf.Toggles;
import com.usercentrics.sdk.models.tcf.Vendor;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TCFMapperKt {
    public static final TCFOptions mapTCFOptions(ApiSettings apiSettings) {
        // The build constants are read up front because they only serve as fallbacks for
        // cmpVersion and the script path.
        int tcf_cmp_version = BuildKonfig.INSTANCE.getTcf_cmp_version();
        String sdk_version = BuildKonfig.INSTANCE.getSdk_version();
        ApiTCF2ChangedPurposes changedPurposes = apiSettings.getTcf2().getChangedPurposes();
        List<Integer> purposes = null;
        // Each list of changed purposes falls back on its own to an empty list, so a missing
        // changedPurposes object yields two empty lists rather than null.
        List<Integer> legIntPurposes = changedPurposes != null ? changedPurposes.getLegIntPurposes() : null;
        if (legIntPurposes == null) {
            legIntPurposes = CollectionsKt.emptyList();
        }
        ApiTCF2ChangedPurposes changedPurposes2 = apiSettings.getTcf2().getChangedPurposes();
        if (changedPurposes2 != null) {
            purposes = changedPurposes2.getPurposes();
        }
        if (purposes == null) {
            purposes = CollectionsKt.emptyList();
        }
        // The constructor order is purposes first, then the legitimate-interest purposes, the
        // reverse of the order they were read in.
        TCFChangedPurposes tcfChangedPurposes = new TCFChangedPurposes(purposes, legIntPurposes);
        Integer cmpId = apiSettings.getTcf2().getCmpId();
        // A null cmpId falls back to the fixed value 5.
        int cmpIdValue = cmpId != null ? cmpId.intValue() : 5;
        Integer cmpVersion = apiSettings.getTcf2().getCmpVersion();
        // A null cmpVersion falls back to the build's TCF CMP version.
        int cmpVersionValue = cmpVersion != null ? cmpVersion.intValue() : tcf_cmp_version;
        String consensuScriptPath = apiSettings.getTcf2().getConsensuScriptPath();
        if (consensuScriptPath == null) {
            // Builds the default path from the SDK version; for version V it gives
            // "/browser-sdk/V/cookie-bridge.html".
            StringBuilder sb = new StringBuilder();
            sb.append("/browser-sdk/");
            sb.append(sdk_version);
            sb.append("/cookie-bridge.html");
            consensuScriptPath = sb.toString();
        }
        String consensuDomain = apiSettings.getTcf2().getConsensuDomain();
        if (consensuDomain == null) {
            consensuDomain = "https://usercentrics.mgr.consensu.org:443";
        }
        // The scope is reduced to a boolean, true only for TCFScope.SERVICE; the remaining TCF2
        // fields are passed through unchanged, including any nulls.
        return new TCFOptions(tcfChangedPurposes, cmpIdValue, cmpVersionValue, consensuScriptPath, consensuDomain, apiSettings.getTcf2().getGdprApplies(), apiSettings.getTcf2().getScope() == TCFScope.SERVICE, apiSettings.getTcf2().getPublisherCountryCode(), apiSettings.getTcf2().getPurposeOneTreatment(), apiSettings.getTcf2().getSelectedVendorIds(), apiSettings.getTcf2().getSelectedStacks());
    }

    public static final TCFUISettings mapTCFUISettings(ApiSettings apiSettings) {
        // The TCF buttons are, in order: accept-all label, deny-all button (its enabled flag and
        // label, no URL), save label, manage-settings link label and vendor-list link label.
        Label label = new Label(apiSettings.getTcf2().getButtonsAcceptAllLabel());
        Button button = new Button(apiSettings.getTcf2().getButtonsDenyAllIsEnabled(), apiSettings.getTcf2().getButtonsDenyAllLabel(), (String) null);
        Label label2 = new Label(apiSettings.getTcf2().getButtonsSaveLabel());
        Label label3 = new Label(apiSettings.getTcf2().getLinksManageSettingsLabel());
        TCFButtons tcfButtons = new TCFButtons(label, button, label2, label3, new Label(apiSettings.getTcf2().getLinksVendorListLinkLabel()));
        Customization customization = SettingsMapperKt.mapCustomization(apiSettings);
        TCFFirstLayerDescription tcfFirstLayerDescription = new TCFFirstLayerDescription(apiSettings.getTcf2().getFirstLayerAdditionalInfo(), apiSettings.getTcf2().getFirstLayerDescription());
        boolean firstLayerHideToggles = apiSettings.getTcf2().getFirstLayerHideToggles();
        boolean firstLayerOverlayEnabled = UtilsKt.isFirstLayerOverlayEnabled(apiSettings);
        String firstLayerTitle = apiSettings.getTcf2().getFirstLayerTitle();
        String appLayerNoteResurface = apiSettings.getTcf2().getAppLayerNoteResurface();
        if (appLayerNoteResurface == null) {
            // A missing resurface note becomes an empty string; the title and descriptions nearby
            // are passed through without defaults.
            appLayerNoteResurface = "";
        }
        TCFFirstLayer tcfFirstLayer = new TCFFirstLayer(tcfFirstLayerDescription, firstLayerHideToggles, firstLayerOverlayEnabled, firstLayerTitle, appLayerNoteResurface);
        TCFGeneralLabels tcfGeneralLabels = new TCFGeneralLabels(apiSettings.getTcf2().getLabelsDisclaimer(), apiSettings.getTcf2().getLabelsFeatures(), apiSettings.getTcf2().getLabelsIabVendors(), apiSettings.getTcf2().getLabelsNonIabPurposes(), apiSettings.getTcf2().getLabelsNonIabVendors(), apiSettings.getTcf2().getLabelsPurposes());
        Labels labels = SettingsMapperKt.mapUILabels(apiSettings);
        // The vendor-detail captions are fixed English strings and are not taken from the
        // settings.
        TCFLabels tcfLabels = new TCFLabels(tcfGeneralLabels, labels, new Vendor("Features", "Purposes processed by Legitimate Interest", "Privacy Policy", "Purposes processed by Consent", "Special Features", "Special Purposes"));
        Language language = SettingsMapperKt.mapLanguage(apiSettings);
        Links links = SettingsMapperKt.mapLinks(apiSettings);
        PoweredBy poweredBy = SettingsMapperKt.mapPoweredBy(apiSettings);
        // The privacy button is built the same way as in the CCPA mapper: visibility from the
        // settings, an empty label and no URL.
        Button button2 = new Button(apiSettings.getPrivacyButtonIsVisible(), "", (String) null);
        String secondLayerDescription = apiSettings.getTcf2().getSecondLayerDescription();
        boolean secondLayerOverlayEnabled = UtilsKt.isSecondLayerOverlayEnabled(apiSettings);
        TCFTabs tcfTabs = new TCFTabs(new Label(apiSettings.getTcf2().getTabsPurposeLabel()), new Label(apiSettings.getTcf2().getTabsVendorsLabel()));
        TCFSecondLayer tcfSecondLayer = new TCFSecondLayer(apiSettings.getTcf2().getSecondLayerTitle(), secondLayerDescription, secondLayerOverlayEnabled, tcfTabs);
        // The special-features toggle carries separate on and off labels, while the consent and
        // legitimate-interest toggles each get one label.
        Toggles toggles = new Toggles(new Label(apiSettings.getTcf2().getTogglesConsentToggleLabel()), new Label(apiSettings.getTcf2().getTogglesLegIntToggleLabel()), new LabelOnOff(apiSettings.getTcf2().getTogglesSpecialFeaturesToggleOn(), apiSettings.getTcf2().getTogglesSpecialFeaturesToggleOff()));
        // The second argument is always true, matching the CCPA mapper.
        return new TCFUISettings(customization, true, language, links, poweredBy, button2, tcfButtons, tcfFirstLayer, tcfLabels, tcfSecondLayer, toggles);
    }
}
