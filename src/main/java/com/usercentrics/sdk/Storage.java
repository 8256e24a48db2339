package com.usercentrics.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public final class Storage {
    private final SharedPreferences sharedPreferences;

    /**
     * Constructor
     *
     * @param storeName String store name, not used; the default shared preferences are used
     * @param applicationContext Object application context
     */
    public Storage(String storeName, Object applicationContext) {
        // storeName is ignored and the default preferences file is used. The cast throws
        // ClassCastException if applicationContext is not a Context.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences((Context) applicationContext);
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Gets the stored value using a String key, or the passed in default value if no value found
     *
     * @param key String the key of the desired value
     * @param defaultValue String to return if no value found for the passed in key
     * @return String the stored value
     */
    public final String getValue(String key, String defaultValue) {
        return this.sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Stores a value under a String key
     *
     * @param key String, the key of the value
     * @param value String, the value to be assigned
     */
    public final void putValue(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so getValue sees
        // the new value immediately.
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Deletes the stored value using the key
     *
     * @param key String the key of the value to be deleted
     */
    public final void deleteKey(String key) {
        // commit() writes synchronously on the calling thread, unlike putValue, which uses
        // apply().
        this.sharedPreferences.edit().remove(key).commit();
    }
}
