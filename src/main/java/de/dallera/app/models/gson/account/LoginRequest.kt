package de.dallera.app.models.gson.account

/**
 * Anmeldedaten für den Login-Request
 */
data class LoginRequest(
        var username: String?,
        var password: String?)
