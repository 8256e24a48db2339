package com.usercentrics.sdk.models.api

/**
 * The numeric type values the settings use for data exchange entries.
 */
enum class ApiDataExchangeType(val i: Int) {
    DATA_LAYER(1),
    WINDOW_EVENT(2)
}
