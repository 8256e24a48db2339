/*
 * Order creation reply; every field is mutable, nullable and defaults to null.
 */
package de.dallera.app.models.gson

data class CreateOrderResponse(var labelPdfUrl: String? = null,
                               var labelUrl: String?= null,
                               var parcelClass: String? = null,
                               var price: String? = null,
                               var shipmentId: String? = null)
