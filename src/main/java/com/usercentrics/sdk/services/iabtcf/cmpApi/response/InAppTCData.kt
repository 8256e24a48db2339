/*
 * Specializes the TCData response for in-app use. The parent constructor first fills every field
 * from CmpApiModel, and then this class's init block clears outOfBand, so in-app responses never
 * carry allowed or disclosed vendor vectors.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response

import app.tcf.restrictions.IntIdSet
import app.tcf.restrictions.RestrictionMap

internal class InAppTCData(vendorIds: List<Int>?): TCData(vendorIds) {
    init {
        // This runs after TCData's init block, so it overwrites the OutOfBand value built there
        // when GDPR applies. When GDPR does not apply, the field is already null.
        outOfBand = null
    }

    private fun createRestrictions(restrictions: RestrictionMap): Restrictions {
        val value = mutableMapOf<String, String>()

        if (restrictions.restrictionCount() > 0) {
            val maxVendorId = restrictions.computeMaxId()

            restrictions.listAllRestrictions().forEach {
                value[it.vendorId().toString()] = "_".repeat(maxVendorId)
            }

            for (purposeId in 0 until  maxVendorId) {
                restrictions.listRestrictions(purposeId + 1).forEach { r ->
                    val restrictionType = r.restrictionType().toString()
                    val vendorId = r.vendorId().toString()

                    val newPurposes = value[vendorId]?.substring(0, purposeId) +
                        restrictionType +
                        value[vendorId]?.substring(purposeId + 1)
                    value[vendorId] = newPurposes
                }
            }
        }

        return Restrictions.MapOfString(value)
    }

    private fun createVectorField(vector: IntIdSet): String {
        var result = ""

        vector.forEach {
            result += if (it.second) "1" else "0"
        }

        return result
    }
}
