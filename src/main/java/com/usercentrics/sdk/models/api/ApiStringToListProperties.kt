package com.usercentrics.sdk.models.api

/**
 * Aggregator fields that may come as one string or as a list.
 */
enum class ApiStringToListProperties {
    DATA_COLLECTED_LIST,
    DATA_RECIPIENTS_LIST,
    TECHNOLOGY_USED
}
