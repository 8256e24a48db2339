/*
 * Wraps a single nullable email address in a data class.
 */
package de.dallera.app.models.gson.account

data class UsernameRequest (
    var email: String?
)
