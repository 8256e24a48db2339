package com.usercentrics.sdk.models.api

/**
 * What a consent template and its aggregator entry have in common.
 */
interface ApiBaseServiceInterface {
    var description: String?
    var templateId: String
    var version: String
}
