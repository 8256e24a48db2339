package de.dallera.app.models.gson.account

/**
 * Daten für einen Passwortreset
 */
data class ResetPasswordRequest(
        var username: String?,
        var email: String?
)
