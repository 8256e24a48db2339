/*
 * Serializable opening and closing hours for one day, all as optional strings.
 */
package de.dallera.app.models

import java.io.Serializable

data class HourItem(
    var day: String? = null,
    var openHour: String? = null,
    var closeHour: String? = null,

) : Serializable
