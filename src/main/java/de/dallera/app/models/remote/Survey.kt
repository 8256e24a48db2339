/*
 * Holds a survey activation flag and an optional list of area ranges.
 */
package de.dallera.app.models.remote

data class Survey(
    var active: Boolean = false,
    var ranges: List<AreaRange>? = null
)
