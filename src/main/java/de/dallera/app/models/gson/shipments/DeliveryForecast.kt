/*
 * Holds a delivery forecast's date and time window as strings, plus a special-service flag
 * defaulting to false.
 */
package de.dallera.app.models.gson.shipments

import java.io.Serializable

data class DeliveryForecast(
        var deliveryDate: String? = null,
        var deliveryTimeFrom: String? = null,
        var deliveryTimeTo: String? = null,
        var isSpecialService: Boolean = false) : Serializable
