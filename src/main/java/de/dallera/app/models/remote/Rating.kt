/*
 * Holds an optional rating type and an enabled flag, which defaults to false.
 */
package de.dallera.app.models.remote

data class Rating(var rating: RatingType? = null, var enabled: Boolean = false)
