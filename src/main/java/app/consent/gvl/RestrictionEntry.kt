package app.consent.gvl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A vendor of the global vendor list, with the ids of the purposes and features it declares.
 */
@Serializable
@SerialName("services.iabtcf.core.model.gvl.Vendor")
data class RestrictionEntry(
    val id: Int,
    val name: String,
    val purposes: List<Int> = listOf(),
    val legIntPurposes: List<Int> = listOf(),
    val flexiblePurposes: List<Int> = listOf(),
    val specialPurposes: List<Int> = listOf(),
    val features: List<Int> = listOf(),
    val specialFeatures: List<Int> = listOf(),
    val policyUrl: String = "",
    val deletedDate: String? = null
) {
    /** The purposes the vendor asks consent for. */
    val consents: List<Int>
        get() = purposes

    /** The purposes the vendor claims a legitimate interest for. */
    val legitimateInterests: List<Int>
        get() = legIntPurposes
}
