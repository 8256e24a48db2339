/*
 * Holds the rating options received remotely and the delay between ratings, with array-aware
 * equality.
 */
package de.dallera.app.models.remote

data class Ratings(
    val types: Array<Rating>,
    val delayBetweenRating: Int
) {
    /**
     * Compares the array contents, because the generated data-class equality would compare array
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Ratings

        if (!types.contentEquals(other.types)) return false
        return delayBetweenRating == other.delayBetweenRating
    }

    override fun hashCode(): Int {
        return types.contentHashCode() * 31 + delayBetweenRating
    }
}
