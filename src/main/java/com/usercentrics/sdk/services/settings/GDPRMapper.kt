/*
 * Turns the settings fetched from the API, together with the aggregator service list, into the
 * single ExtendedSettings object the SDK works with. mapSettings fills every field through mapping
 * helpers from this package and from the CCPA and TCF mappers. It picks exactly one UI block: the
 * TCF UI settings when tcf2Enabled is true, and the GDPR UISettings built by mapUISettings
 * otherwise. mapUISettings reads only apiSettings, and hands customization, labels, language,
 * links and the powered-by block to the helpers in SettingsMapper.
 */
package com.usercentrics.sdk.services.settings

import com.usercentrics.sdk.models.api.ApiAggregatorService
import com.usercentrics.sdk.models.api.ApiSettings
import com.usercentrics.sdk.models.gdpr.Buttons
import com.usercentrics.sdk.models.gdpr.FirstLayer
import com.usercentrics.sdk.models.gdpr.FirstLayerDescription
import com.usercentrics.sdk.models.gdpr.SecondLayer
import com.usercentrics.sdk.models.gdpr.Tabs
import com.usercentrics.sdk.models.gdpr.UISettings
import com.usercentrics.sdk.models.settings.Button
import com.usercentrics.sdk.models.settings.ExtendedSettings
import com.usercentrics.sdk.models.settings.Label
import com.usercentrics.sdk.services.settings.CCPAMapperKt.mapCCCPAUISettings
import com.usercentrics.sdk.services.settings.CCPAMapperKt.mapCCPAOptions
import com.usercentrics.sdk.services.settings.TCFMapperKt.mapTCFOptions
import com.usercentrics.sdk.services.settings.TCFMapperKt.mapTCFUISettings

internal fun mapSettings(
    apiSettings: ApiSettings,
    apiServices: List<ApiAggregatorService>,
    identityId: String? = null
): ExtendedSettings {
    return ExtendedSettings(
        acceptAllImplicitlyOutsideEU = apiSettings.displayOnlyForEU,
        categories = mapCategories(apiSettings, apiServices),
        ccpa = mapCCPAOptions(apiSettings),
        ccpaui = mapCCCPAUISettings(apiSettings),
        controllerId = identityId ?: generateIdentityId(),
        dataExchangeSettings = mapDataExchangeSettings(apiSettings.dataExchangeOnPage),
        id = apiSettings.settingsId,
        isTcfEnabled = apiSettings.tcf2Enabled,
        showFirstLayerOnVersionChange = mapShowFirstLayerOnVersionChange(apiSettings.showInitialViewForVersionChange),
        tcf = mapTCFOptions(apiSettings),
        tcfui = if (apiSettings.tcf2Enabled) mapTCFUISettings(apiSettings) else null,
        ui = if (!apiSettings.tcf2Enabled) mapUISettings(apiSettings) else null,
        version = apiSettings.version
    )
}

fun mapUISettings(apiSettings: ApiSettings): UISettings {
    val buttons = Buttons(
        Label(apiSettings.labels.btnAcceptAll),
        Button(apiSettings.btnDenyIsVisible, apiSettings.labels.btnDeny),
        Label(apiSettings.labels.btnSave),
        Button(
            apiSettings.btnMoreInfoIsVisible,
            apiSettings.labels.btnMore,
            apiSettings.moreInfoButtonUrl as String
        )
    )
    val customization = mapCustomization(apiSettings)
    // The first-layer description carries both the banner message and the mobile description with
    // its active flag, and a missing first-layer title becomes an empty string rather than null.
    val firstLayer = FirstLayer(
        FirstLayerDescription(
            apiSettings.bannerMessage,
            apiSettings.bannerMobileDescription,
            apiSettings.bannerMobileDescriptionIsActive
        ),
        isFirstLayerOverlayEnabled(apiSettings),
        apiSettings.labels.firstLayerTitle ?: ""
    )
    val labels = mapUILabels(apiSettings)
    val language = mapLanguage(apiSettings)
    val links = mapLinks(apiSettings)
    val poweredBy = mapPoweredBy(apiSettings)
    // The privacy button carries only its visibility flag; its label is empty and it has no URL.
    val privacyButton = Button(apiSettings.privacyButtonIsVisible, "", null)
    // The categories tab takes its label from the API labels, while the services tab label is the
    // fixed text "Services"; both tabs are always visible.
    val secondLayer = SecondLayer(
        apiSettings.labels.headerCorner,
        apiSettings.labels.titleCorner,
        true,
        Tabs(
            Button(true, apiSettings.labels.categories, null),
            Button(true, "Services", null)
        )
    )
    return UISettings(
        customization,
        true,
        language,
        links,
        poweredBy,
        privacyButton,
        buttons,
        firstLayer,
        labels,
        secondLayer
    )
}
