package de.dallera.app.models.gson.account

import com.google.gson.annotations.SerializedName

/**
 * Fehler mit Code und Meldung.
 */
data class HermesValidationError @JvmOverloads constructor(

        /**
         * Fehlercode
         */
        @SerializedName("code")
        val code: Int = 0,

        /**
         * Fehlermeldung
         */
        @SerializedName("message")
        val message: String? = null
)
