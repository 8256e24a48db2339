/*
 * Serializable holiday period given by optional start and end strings.
 */
package de.dallera.app.models

import java.io.Serializable

data class HolidayItem(
    val holidayStart: String? = null,
    val holidayEnd: String? = null,
) : Serializable
