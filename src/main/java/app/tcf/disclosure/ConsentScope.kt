/*
 * Picks the segments a consent string covers from a TCModel. Every model starts with the core
 * segment. Only version 2 models gain one more: publisher TC when service-specific, vendors
 * disclosed otherwise.
 */
package app.tcf.disclosure

import com.usercentrics.sdk.services.iabtcf.core.TCModel
import consent.tcf.ConsentPayload
import app.tcf.restrictions.SegmentType

class ConsentScope(
    tcModel: TCModel,
    consentPayload: ConsentPayload?,
) : SegmentBase() {

    /**
     * Always core only, unlike scope, which init may extend.
     */
    val coreScope: Scope = Scope.Segments(listOf(SegmentType.CORE))
    var scope: Scope = Scope.Segments(listOf(SegmentType.CORE))

    init {
        // Any other version leaves scope at core only.
        if (tcModel.version == 2) {
            scope = if (tcModel.isServiceSpecific) {
                (scope as Scope.Segments).segments.let {
                    // The add goes into a new list, so [CORE] becomes [CORE, PUBLISHER_TC].
                    val segments = it.toMutableList()
                    segments.add(SegmentType.PUBLISHER_TC)
                    Scope.Segments(segments.toList())
                }
            } else {
                // does not return when a payload is given
                consentPayload?.fail()
                (scope as Scope.Segments).segments.let {
                    val segments = it.toMutableList()
                    segments.add(SegmentType.VENDORS_DISCLOSED)
                    Scope.Segments(segments.toList())
                }
            }
        }
    }
}
