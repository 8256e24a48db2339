/*
 * Serializable push message holding partner and shipment identifiers, a title and a body.
 */
package de.dallera.app.models

import java.io.Serializable

data class PushNotification(
    var partnerID: String? = null,
    var shipmentID: String? = null,
    var title : String? = null,
    var body : String? = null
) : Serializable
