/*
 * Holds a single optional drop-off preference string, which defaults to null.
 */
package de.dallera.app.models.gson.edl

data class BookableDropOffFavourite(
        val preferredDropOff: String? = null
)
