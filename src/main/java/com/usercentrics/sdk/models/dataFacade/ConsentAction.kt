package com.usercentrics.sdk.models.dataFacade

import kotlinx.serialization.Serializable

/**
 * What caused a consent to be recorded; text is the value sent to the consents backend.
 */
@Serializable
enum class ConsentAction(val text: String) {
    ACCEPT_ALL_SERVICES("onAcceptAllServices"),
    DENY_ALL_SERVICES("onDenyAllServices"),
    INITIAL_PAGE_LOAD("onInitialPageLoad"),
    NON_EU_REGION("onNonEURegion"),
    UPDATE_SERVICES("onUpdateServices")
}
