/*
 * Groups the consent actions as replaceable function properties: accept all, deny all, and update
 * with per-service decisions plus optional TCF decisions.
 */
package com.usercentrics.sdk.controllers

import com.usercentrics.sdk.models.common.UserDecision
import com.usercentrics.sdk.services.tcf.TCF_DECISION_UI_LAYER
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisions

/**
 * Each handler takes an optional UI layer first and two no-argument callbacks last, which the
 * caller supplies.
 */
data class ConsentHandlers(
    var acceptAllServices: (TCF_DECISION_UI_LAYER?, () -> Unit, () -> Unit) -> Unit,
    var denyAllServices: (TCF_DECISION_UI_LAYER?, () -> Unit, () -> Unit) -> Unit,
    var updateServices: (TCF_DECISION_UI_LAYER?,
                         List<UserDecision>, TCFUserDecisions?, () -> Unit, () -> Unit) -> Unit
)
