package com.usercentrics.sdk.models.dataFacade

/**
 * The fields Consent and ConsentHistory share.
 */
interface ConsentInterface {
    var action: ConsentAction
    var status: Boolean
    var type: ConsentType
}
