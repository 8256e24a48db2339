/*
 * Serializable consent record with a mutable action, boolean status and type, exposed through
 * ConsentInterface.
 */
package com.usercentrics.sdk.models.dataFacade

import kotlinx.serialization.Serializable

@Serializable
internal data class Consent(
    override var action: ConsentAction,
    override var status: Boolean,
    override var type: ConsentType
) : ConsentInterface
