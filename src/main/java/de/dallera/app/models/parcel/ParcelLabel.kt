/*
 * Holds one parcel label's state (addresses, tracking and job numbers, dates, QR code links,
 * delivery and payment type, shop, auction number and payment nonce) and passes it between Android
 * components as a Parcelable. The is-flags are derived only from whether the matching field is set
 * or which enum value is chosen. writeToParcel and CREATOR must handle the fields in the same
 * order, because Parcel values are read back by position and not by name.
 */
package de.dallera.app.models.parcel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import de.dallera.app.models.Address
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.services.PricingService
import java.util.Date

/**
 * Gson maps trackingId to the JSON key shipmentId; the other constructor properties carry no
 * SerializedName annotation.
 */
data class ParcelLabel(
        var id: Int = -1,
        var parcelClass: ParcelClass? = null,

        var senderAddress: Address? = null,
        var receiverAddress: Address? = null,

        @SerializedName("shipmentId")
        var trackingId: String? = null,
        var jobNo: String? = null,

        var creationDate: Date? = null,
        var redemptionDate: Date? = null,

        var qrCodeUrl: String? = null,
        var qrCodePdfUrl: String? = null,

        var deliveryType: DeliveryType? = DeliveryType.SHOP_TO_RECEIVER,
        var paymentType: PaymentType? = PaymentType.Cash,
        var shopId: Int = -1,
        var auctionNumber: String? = null,

        var paypalNonce: String? = null
) : Parcelable {

    /**
     * id and shopId default to -1; null delivery and payment types fall back to SHOP_TO_RECEIVER
     * and Cash, while passed values are kept, also through copy().
     */
    init {
        if (deliveryType == null) deliveryType = DeliveryType.SHOP_TO_RECEIVER
        if (paymentType == null) paymentType = PaymentType.Cash
    }

    /**
     * Calling this again replaces the timestamp; isComplete only checks that one is set.
     */
    fun complete() {
        creationDate = Date()
    }

    val receiverName get() = receiverAddress?.fullName
    val receiverPostalCode get() = receiverAddress?.postalCode

    val senderName get() = senderAddress?.fullName

    /**
     * The getter falls back to PricingService.DEFAULT_COUNTY_CODE when there is no receiver
     * address or its country is null.
     */
    var targetCountry: String?
        get() = receiverAddress?.country ?: PricingService.DEFAULT_COUNTY_CODE
        set(targetCountry) {
        // A null value is ignored, so this setter cannot clear a country that is already set.
        if (targetCountry == null) return
        // An empty Address is created on demand, so a country can be set before any receiver data
        // exists.
        if (receiverAddress == null) receiverAddress = Address()
        receiverAddress?.country = targetCountry
    }

    val isComplete get() = creationDate != null
    /**
     * Without a receiver country this depends on whether the default country code equals Germany's
     * code.
     */
    val isNationalShipment get() = targetCountry == TargetCountryItem.germany.countryCode
    val isPaid get() = paypalNonce != null
    /**
     * True when the job number is set but no tracking id has been assigned yet.
     */
    val isPreparedServerItem get() = jobNo != null && trackingId == null
    val isRedeemed get() = redemptionDate != null

    val isShop2Receiver get() = deliveryType == DeliveryType.SHOP_TO_RECEIVER
    val isShop2Shop get() = deliveryType == DeliveryType.SHOP_TO_SHOP

    /**
     * Same effect as the targetCountry setter, but the parameter cannot be null.
     */
    fun updateCountryCode(countryCode: String) {
        if (receiverAddress == null) receiverAddress = Address()
        receiverAddress?.country = countryCode
    }

    //region Parcelable
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeParcelable(parcelClass, flags)

        dest.writeParcelable(senderAddress, flags)
        dest.writeParcelable(receiverAddress, flags)

        dest.writeString(trackingId)
        dest.writeString(jobNo)

        // A null date is written as 0, which createFromParcel turns back into null.
        if (creationDate != null) dest.writeLong(creationDate!!.time) else dest.writeLong(0)
        if (redemptionDate != null) dest.writeLong(redemptionDate!!.time) else dest.writeLong(0)

        dest.writeString(qrCodeUrl)
        dest.writeString(qrCodePdfUrl)

        // Enums are stored by ordinal, so both sides must share the same constant order for
        // DeliveryType and PaymentType.
        dest.writeInt(deliveryType!!.ordinal)
        dest.writeInt(paymentType!!.ordinal)
        dest.writeInt(shopId)
        dest.writeString(auctionNumber)

        dest.writeString(paypalNonce)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelLabel> = object : Parcelable.Creator<ParcelLabel> {
            override fun createFromParcel(parcel: Parcel): ParcelLabel {
                // Starts from the constructor defaults, then overwrites every field in the order
                // writeToParcel wrote them.
                val parcelLabel = ParcelLabel()
                parcelLabel.id = parcel.readInt()
                parcelLabel.parcelClass = parcel.readParcelable(ParcelLabel::class.java.classLoader)

                parcelLabel.senderAddress = parcel.readParcelable(ParcelLabel::class.java.classLoader)
                parcelLabel.receiverAddress = parcel.readParcelable(ParcelLabel::class.java.classLoader)

                parcelLabel.trackingId = parcel.readString()
                parcelLabel.jobNo = parcel.readString()

                var longTime = parcel.readLong()
                // Only positive times become a Date, so the 0 written for a missing date reads
                // back as null.
                if (longTime > 0) parcelLabel.creationDate = Date(longTime)

                longTime = parcel.readLong()
                if (longTime > 0) parcelLabel.redemptionDate = Date(longTime)

                parcelLabel.qrCodeUrl = parcel.readString()
                parcelLabel.qrCodePdfUrl = parcel.readString()

                parcelLabel.deliveryType = DeliveryType.ordinalToType(parcel.readInt())
                parcelLabel.paymentType = PaymentType.ordinalToType(parcel.readInt())
                parcelLabel.shopId = parcel.readInt()
                parcelLabel.auctionNumber = parcel.readString()

                parcelLabel.paypalNonce = parcel.readString()

                return parcelLabel
            }

            override fun newArray(size: Int): Array<ParcelLabel?> {
                return arrayOfNulls(size)
            }
        }
    }
    //endregion
}
