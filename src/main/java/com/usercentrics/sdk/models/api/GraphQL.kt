package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * One consent as the saveConsents mutation takes it (NewCreateConsentInput).
 */
@Serializable
internal data class GraphQLConsent(
    val action: String,
    val applicationVersion: String,
    val controllerId: String,
    val status: String,
    val templateId: String,
    val version: String,
    val controllerVersion: String,
    val language: String,
    val processorId: String,
    val referrerControllerId: String,
    val settingsId: String,
    val type: String
)

/**
 * The US-privacy (CCPA) or TC (TCF 2) string sent along with the consents; either may be null.
 */
@Serializable
data class GraphQLConsentString(
    val ccpa: String?,
    val tcf2: String?
)

@Serializable
internal data class GraphQLQuery(
    val operationName: String,
    val query: String,
    val variables: Map<String, String>?
)

@Serializable
internal data class GraphQLQueryMutation(
    val operationName: String,
    val query: String,
    val variables: SaveConsentsVariables
)

/**
 * The "data" envelope of a GraphQL answer.
 */
@Serializable
internal data class ResponseContainer<T>(
    val data: T
)

@Serializable
internal data class LanguageData(
    val languagesAvailable: List<String>
)
