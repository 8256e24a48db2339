package app.tcf.restrictions

import app.gvl.GlobalVendorList
import kotlin.math.max

/**
 * Maps each restriction's unique key to the bucket of vendor ids under it. removeVendor drops a
 * bucket once it is empty.
 */
class RestrictionMap {

    /**
     * Cached highest vendor id; reset to 0 whenever a bucket is created or removed
     */
    var maxId: Int = 0
    private var config: GlobalVendorList? = null
    private var restrictions: MutableMap<String, RestrictionBucket> = mutableMapOf()

    private fun hasRestriction(key: String): Boolean = restrictions.containsKey(key)

    fun copy(): RestrictionMap {
        val map = RestrictionMap()
        map.maxId = maxId
        // The copy gets its own key map and its own RestrictionBucket instances.
        map.restrictions = restrictions.mapValues { (_, bucket) ->
            RestrictionBucket().apply { bucket.ids().forEach { add(it) } }
        }.toMutableMap()
        map.config = config?.copy()
        return map
    }

    /**
     * Scans every bucket without updating maxId. A bucket whose maxId() is null counts as 0, and
     * an empty map gives 0.
     */
    fun computeMaxId(): Int =
        restrictions.entries.fold(0) { acc, entries ->
            max(entries.value.maxId() ?: 0, acc)
        }

    fun size(): Int = restrictions.size

    /**
     * The number of (restriction, vendor) pairs.
     */
    fun restrictionCount(): Int = restrictions.values.sumBy { it.ids().size }

    /**
     * One entry per restriction and vendor, each knowing its vendor id.
     */
    fun listAllRestrictions(): List<PurposeRestriction> =
        restrictions.entries.flatMap { entry -> entry.value.ids().map { PurposeRestriction.create(entry.key, it) } }

    /**
     * With no vendorId, every restriction is listed. Each entry is rebuilt from its key, not the
     * instance that was added.
     */
    fun listRestrictions(vendorId: Int? = null): List<PurposeRestriction> =
        restrictions.entries.fold(mutableListOf<PurposeRestriction>()) { acc, entry ->
            if (vendorId == null || entry.value.matches(vendorId)) acc.apply {
                add(PurposeRestriction.create(entry.key))
            } else acc
        }

    fun getVendorIds(purposeRestriction: PurposeRestriction?): List<Int> =
        when {
            // The set drops ids found in several buckets, so buckets {1,2} and {2,3} give three
            // ids.
            purposeRestriction == null ->
                restrictions.values.fold(mutableSetOf<Int>()) { acc, restriction ->
                    acc.apply { restriction.ids().forEach { add(it) } }
                }.toList()

            hasRestriction(purposeRestriction.getUniqueKey()) -> {
                val id = purposeRestriction.getUniqueKey()
                restrictions[id]!!.ids()
            }

            else -> emptyList()
        }

    fun isEmpty(): Boolean = restrictions.isEmpty()

    /**
     * Adds vendor id for restriction. Ignores those vendors who are not in GVL
     */
    fun addVendor(
        vendorId: Int,
        purposeRestriction: PurposeRestriction,
    ) {
        // A vendor rejected by isAllowed leaves the map untouched, and no bucket is created.
        // purposeId must be non-null here.
        if (isAllowed(
                purposeRestriction.restrictionType,
                purposeRestriction.purposeId!!,
                vendorId
            )
        ) {
            val key = purposeRestriction.getUniqueKey()

            // create empty bucket for restriction
            if (!hasRestriction(key)) {
                restrictions[key] = RestrictionBucket()
                maxId = 0
            }

            // remove the vendor from other restrictions on the same purpose
            listRestrictions(vendorId).forEach {
                if (it.purposeId == purposeRestriction.purposeId && it.getUniqueKey() != key) {
                    removeVendor(vendorId, it)
                }
            }

            // add applied vendor to the bucket
            restrictions[key]?.add(vendorId)
        }
    }

    /**
     * An unknown key is ignored.
     */
    fun removeVendor(
        vendorId: Int,
        purposeRestriction: PurposeRestriction,
    ) {
        val key = purposeRestriction.getUniqueKey()
        restrictions[key]?.let {
            it.remove(vendorId)
            if (it.isEmpty) {
                restrictions.remove(key)
                maxId = 0
            }
        }
    }

    fun initConfig(value: GlobalVendorList) {
        // Only the first config is kept, and existing restrictions are filtered against it once.
        // Later calls neither replace it nor prune again.
        if (config == null) {
            config = value

            // We have received config. Lets remove the restrictions we are not allowed to have
            restrictions.forEach { entry: Map.Entry<String, RestrictionBucket> ->
                val restriction = PurposeRestriction.create(entry.key)
                entry.value.ids().forEach { vendorId ->
                    if (!isAllowed(
                            restriction.restrictionType,
                            restriction.purposeId!!,
                            vendorId
                        )
                    ) {
                        entry.value.remove(vendorId)
                    }
                }
            }
        }
    }

    fun checkRestriction(
        vendorId: Int,
        purposeRestriction: PurposeRestriction,
    ): Boolean {
        listRestrictions(vendorId).size
        return false
    }

    private fun isAllowed(
        restrictionType: RestrictionType,
        purposeId: Int,
        vendorId: Int,
    ): Boolean {
        val result = false
        val key = vendorId.toString()

        // without a vendor list the restriction is allowed
        if (config == null) return true

        // an empty vendor list allows the restriction as well
        val isEmptyList = config?.vendors?.isEmpty()!!

        if (isEmptyList) return true

        // a vendor missing from the list is not allowed
        val vendor = config?.vendors?.get(key) ?: return result

        // Restriction types other than the three below are always allowed.
        return when (restrictionType) {
            /**
             * Allowed when the vendor declares the purpose for consent or legitimate interest
             */
            RestrictionType.NOT_ALLOWED ->
                vendor.consents.contains(purposeId) || vendor.legitimateInterests.contains(purposeId)

            /**
             * Allowed when the vendor has no purposes or declares the purpose with consent
             */
            RestrictionType.REQUIRE_CONSENT ->
                if (vendor.purposes.isEmpty()) true else when {
                    vendor.purposes.contains(purposeId) && vendor.consents.contains(purposeId) -> true
                    else -> result
                }

            /**
             * Allowed when the vendor has no purposes or declares the purpose with legitimate interest
             */
            RestrictionType.REQUIRE_LI ->
                if (vendor.purposes.isEmpty()) true else when {
                    vendor.purposes.contains(purposeId) && vendor.legitimateInterests.contains(purposeId) -> true
                    else -> result
                }

            else -> true
        }
    }
}
