/*
 * Mutable holder pairing a list of names with an integer type; unlike its neighbours, not marked
 * serializable.
 */
package com.usercentrics.sdk.models.settings

data class DataExchangeSetting(var names: List<String>, var type: Int)
