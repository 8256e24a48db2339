/*
 * Serializable holder for a booked recipient service's header, text and type.
 */
package de.dallera.app.models.gson.shipments

import java.io.Serializable

data class BookedRecipientService(
		var header: String? = null,
		var text: String? = null,
		val type: String? = null) : Serializable
