/*
 * Center coordinates and an integer radius that describe a geographic area.
 */
package de.dallera.app.models.remote

data class AreaRange(
    var longitude: Double = 0.0,
    var latitude: Double = 0.0,
    var radius: Int = 0
)
