package de.dallera.app.models.gson.account

/**
 * Tokens einer Anmeldung
 */
data class LoginTokens(

        /**
         * Partner-ID
         */
        var partnerId: String = "",

        /**
         * Zugriffstoken
         */
        var accessToken: String = "",
        /**
         * Auffrischtoken
         */
        var refreshToken: String = ""
)
