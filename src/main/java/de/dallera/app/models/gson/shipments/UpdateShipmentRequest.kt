/*
 * Holds one optional description value for a shipment update request.
 */
package de.dallera.app.models.gson.shipments

data class UpdateShipmentRequest(
  var description: String? = null)
