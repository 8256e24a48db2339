/*
 * Builds a TCData response from shared CmpApiModel state at construction. When gdprApplies is
 * true, the init block reads the current TCModel and turns each IntIdSet into a string-keyed
 * boolean map through createVectorField. It passes vendorIds for vendor-scoped vectors so that
 * only those IDs appear. Publisher restrictions become a vendor-to-purpose map through
 * createRestrictions. When gdprApplies is false, the lateinit fields stay unset and must not be
 * read.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response

import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel
import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpStatus
import com.usercentrics.sdk.services.iabtcf.cmpApi.EventStatus
import com.usercentrics.sdk.services.iabtcf.core.TCModel
import app.tcf.restrictions.IntIdSet
import app.tcf.restrictions.RestrictionMap
import app.tcf.restrictions.RestrictionType

internal open class TCData(
    vendorIds: List<Int>?,
    var listenerId: Int? = null
): Response() {
    var eventStatus: EventStatus? = CmpApiModel.eventStatus
    var cmpStatus: CmpStatus = CmpApiModel.cmpStatus
    /**
     * Assigned only when GDPR applies; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tcString: String
    var isServiceSpecific: Boolean = false
    var useNonStandardStacks: Boolean = false
    var purposeOneTreatment: Boolean = false
    lateinit var publisherCC: String
    var outOfBand: OutOfBand? = null

    lateinit var purpose: ConsentData
    lateinit var vendor: ConsentData
    lateinit var specialFeatureOptins: BooleanVectorOrString
    lateinit var publisher: PublisherData

    init {
        // Throws NullPointerException if gdprApplies is unset, so CmpApiModel must be populated
        // before any TCData is created.
        val isGDPRApplies = CmpApiModel.gdprApplies!!

        if (isGDPRApplies) {
            // This cast throws if tcModel is null or of another type.
            val tcModel = CmpApiModel.tcModel as TCModel

            // A missing tcString becomes an empty string instead of leaving the lateinit field
            // unset.
            tcString = CmpApiModel.tcString ?: ""
            isServiceSpecific = tcModel.isServiceSpecific
            useNonStandardStacks = tcModel.userNonStandardStacks
            purposeOneTreatment = tcModel.purposeOneTreatment
            publisherCC = tcModel.publisherCountryCode

            outOfBand = OutOfBand(
                createVectorField(tcModel.vendorsAllowed, vendorIds),
                createVectorField(tcModel.vendorsDisclosed, vendorIds)
            )

            purpose = ConsentData(
                createVectorField(tcModel.purposeConsents),
                createVectorField(tcModel.purposeLegitimateInterests)
            )

            vendor = ConsentData(
                createVectorField(tcModel.vendorConsents, vendorIds),
                createVectorField(tcModel.vendorLegitimateInterests, vendorIds)
            )

            specialFeatureOptins = createVectorField(tcModel.specialFeatureOptins)

            publisher = PublisherData(
                createVectorField(tcModel.publisherConsents),
                createVectorField(tcModel.publisherLegitimateInterests),
                ConsentData(
                    createVectorField(tcModel.publisherCustomConsents),
                    createVectorField(tcModel.publisherCustomLegitimateInterests)
                ),
                createRestrictions(tcModel.publisherRestrictions)
            )
        }
    }

    private fun createRestrictions(restrictions: RestrictionMap): Restrictions {
        val value = mutableMapOf<String, MutableMap<String, RestrictionType>>()

        if (restrictions.restrictionCount() > 0) {
            val lastPurposeId = restrictions.computeMaxId()

            // Scans purpose IDs from 1 through computeMaxId() inclusive and asks listRestrictions
            // for each one.
            for (purposeId in 1 .. lastPurposeId) {
                restrictions.listRestrictions(purposeId).forEach {
                    val vendorId = it.vendorId().toString()
                    // Copies the vendor's existing inner map, or starts a new one, and stores it
                    // back. A vendor restricted on purposes 1 and 3 ends as {"1": type, "3":
                    // type}, and a repeated purpose overwrites the earlier type.
                    val vendorRestrictions = value[vendorId]?.toMutableMap() ?: mutableMapOf()
                    vendorRestrictions[purposeId.toString()] = it.restrictionType()
                    value[vendorId] = vendorRestrictions
                }
            }
        }

        return Restrictions.MapOfMap(value)
    }

    /**
     * With vendorIds, the keys are exactly those IDs, each true only when the vector contains it,
     * and IDs outside the list are left out. Without vendorIds, every entry the set iterates is
     * copied.
     */
    private fun createVectorField(vector: IntIdSet, vendorIds: List<Int>? = null): BooleanVectorOrString {
        val value = mutableMapOf<String, Boolean>()

        if (vendorIds != null) {
            // Fill Outbands + Vendors
            vendorIds.forEach { vendorId ->
                value[vendorId.toString()] = vector.contains(vendorId)
            }
        } else {
            // Fill purposes, special feature opt-ins and publisher fields
            vector.forEach {
                // Each entry is an ID-and-flag pair, and the ID is written in base 10, so (3,
                // true) becomes "3" -> true.
                value[it.first.toString(10)] = it.second
            }
        }

        return BooleanVectorOrString.MapStringBool(value)
    }
}
