/*
 * Groups an id, controller id and version with three nullable UI settings objects, one each for
 * the gdpr, ccpa and tcf models.
 */
package com.usercentrics.sdk.models.settings

import com.usercentrics.sdk.models.ccpa.CCPAUISettings
import com.usercentrics.sdk.models.gdpr.UISettings
import com.usercentrics.sdk.models.tcf.TCFUISettings

/**
 * Every property is a var, so holders can replace any field after construction.
 */
data class Settings(
    var controllerId: String,
    var id: String,
    var ui: UISettings?,
    var ccpaui: CCPAUISettings?,
    var tcfui: TCFUISettings?,
    var version: String
)
