/*
 * Pairs two integer lists, for purposes and legitimate-interest purposes, and has no @Serializable
 * annotation.
 */
package com.usercentrics.sdk.models.tcf

data class TCFChangedPurposes(
    var purposes: List<Int>,
    var legitimateInterestPurposes: List<Int>
)
