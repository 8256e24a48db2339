/*
 * Maps loose text or an ordinal number to a delivery type, and falls back to SHOP_TO_RECEIVER for
 * anything it does not recognize.
 */
package de.dallera.app.models.parcel

enum class DeliveryType {
    SHOP_TO_RECEIVER,
    SHOP_TO_SHOP;

    companion object {
        fun fromString(value: String?): DeliveryType {
            // Case and underscores are ignored, so "shop_to_shop" becomes "SHOPTOSHOP" and gives
            // SHOP_TO_SHOP; null, blank or unknown text gives SHOP_TO_RECEIVER.
            return when (value?.toUpperCase()?.replace("_", "")) {
                "SHOPTORECEIVER", "" -> SHOP_TO_RECEIVER
                "SHOPTOSHOP" -> SHOP_TO_SHOP
                else -> SHOP_TO_RECEIVER
            }
        }

        /**
         * Out-of-range ordinals such as -1 or 5 give SHOP_TO_RECEIVER.
         */
        fun ordinalToType(ordinal: Int): DeliveryType = when (ordinal) {
            0 -> SHOP_TO_RECEIVER
            1 -> SHOP_TO_SHOP
            else -> SHOP_TO_RECEIVER
        }
    }
}
