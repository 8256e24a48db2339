/*
 * Holds one settings record as a mutable data class whose fields all have defaults, so it can be
 * built empty and filled in later; the CCPA, TCF and UI option groups stay null until set.
 */
package com.usercentrics.sdk.models.settings

import com.usercentrics.sdk.models.ccpa.CCPAOptions
import com.usercentrics.sdk.models.ccpa.CCPAUISettings
import com.usercentrics.sdk.models.gdpr.UISettings
import com.usercentrics.sdk.models.tcf.TCFOptions
import com.usercentrics.sdk.models.tcf.TCFUISettings

/**
 * Data class equality, hashCode and copy() cover all thirteen fields, with lists compared by
 * content; since every field is var, changing one after the object is used as a hash key breaks
 * lookups.
 */
data class ExtendedSettings(
    var acceptAllImplicitlyOutsideEU: Boolean = false,
    var categories: List<Category> = emptyList(),
    var ccpa: CCPAOptions? = null,
    var ccpaui: CCPAUISettings? = null,
    var controllerId: String = "",
    var dataExchangeSettings: List<DataExchangeSetting> = emptyList(),
    var id: String = "",
    var isTcfEnabled: Boolean = false,
    var showFirstLayerOnVersionChange: List<Int> = listOf(),
    var tcf: TCFOptions? = null,
    var tcfui: TCFUISettings? = null,
    var ui: UISettings? = null,
    var version: String = ""
)
