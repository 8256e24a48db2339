/*
 * Pairs a postal code and status with booking details; lastUpdate defaults to the epoch, Date(0).
 */
package de.dallera.app.models.gson.edl

import java.io.Serializable
import java.util.Date

data class BookableInfo(
        var zip: String? = null,
        var status: BookableStatus? = null,
        var details: BookableDetails? = null,
        var lastUpdate: Date = Date(0)
) : Serializable
