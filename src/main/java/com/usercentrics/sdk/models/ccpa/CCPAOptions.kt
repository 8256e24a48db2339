/*
 * Mutable holder for CCPA settings: region, flags and a reshow interval in days.
 */
package com.usercentrics.sdk.models.ccpa

data class CCPAOptions(
        var iabAgreementExists: Boolean,
        var isActive: Boolean,
        var region: CCPARegion,
        var reshowAfterDays: Int,
        var showOnPageLoad: Boolean
)
