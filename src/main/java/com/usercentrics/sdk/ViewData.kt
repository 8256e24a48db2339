/*
 * Groups services, categories, CCPA and TCF data and the UI variant under a controller id, with
 * optional UI settings for GDPR, CCPA and TCF.
 */
package com.usercentrics.sdk

import com.usercentrics.sdk.models.ccpa.CCPAUISettings
import com.usercentrics.sdk.models.common.UIVariant
import com.usercentrics.sdk.models.gdpr.UISettings
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.models.tcf.TCFUISettings
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import privacy.ccpa.data.CCPAData

/**
 * Only the three UI settings have defaults, so every other field must be given when constructing.
 */
data class ViewData(
    var controllerId: String,
    var services: List<Service>,
    var categories: List<Category>,
    var gdprUI: UISettings? = null,
    var ccpaUI: CCPAUISettings? = null,
    var tcfUI: TCFUISettings? = null,
    var ccpaData: CCPAData,
    var tcfData: TCFData,
    var uiVariant: UIVariant
)
