package app.tcf.disclosure

import app.tcf.restrictions.SegmentType

/**
 * The segments a TC string is encoded with.
 */
sealed class Scope {
    data class Segments(val segments: List<SegmentType>) : Scope()
}
