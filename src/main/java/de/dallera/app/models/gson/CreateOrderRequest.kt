/*
 * Order creation payload holding the parcel class, its id in parcelclass, and both addresses.
 */
package de.dallera.app.models.gson

import de.dallera.app.models.Address
import de.dallera.app.models.parcel.ParcelClass

data class CreateOrderRequest(val parcelClass: ParcelClass, private val sender: Address, private val receiver: Address) {
    private val parcelclass = parcelClass.id
}
