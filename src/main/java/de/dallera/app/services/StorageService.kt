/*
 * Thin wrapper over one SharedPreferences file named by storageKey, for reading, writing and
 * removing string values; a missing key yields defaultValue.
 */
package de.dallera.app.services

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores strings in the SharedPreferences named by storageKey.
 */
class StorageService(
    val context: Context,
    val storageKey: String,
    val mode: Int = Context.MODE_PRIVATE
) {

    private val preference: SharedPreferences = context.getSharedPreferences(storageKey, mode)

    fun loadString(key: String, defaultValue: String? = null): String? {
        return preference.getString(key, defaultValue)
    }

    fun removeString(key: String) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // later loadString sees the change.
        preference.edit()
            .remove(key)
            .apply()
    }

    fun saveString(key: String, data: String) {
        preference.edit()
            .putString(key, data)
            .apply()
    }
}
