package de.dallera.app.util;

import kotlin.text.StringsKt;

/**
 * Defines Remote Config keys for the application.
 */
public enum RemoteConfigKey {
    managers,
    /**
     * Service hotline phone number.
     */
    service_hotline, service_hotline_price_info,
    /**
     * Cool down value for the server failure check.
     */
    cooldown_server_failure_check,
    /**
     * URL for the server error check.
     */
    server_error_check_url,
    /**
     * Indicates whether the error state is ignored.
     */
    ignore_error_state,
    /**
     * Cool down value for configuration updates.
     */
    cooldown_config_update,
    /**
     * Whether PayPal always fails.
     */
    paypal_always_fails, support_phone_visible;

    /*
     * Accessors
     */

    public final String getKey() {
        // When the flavor ends with "development" the key gets a "dev_" prefix, for example managers becomes
        // "dev_managers". Otherwise the key is the enum name unchanged.
        return StringsKt.endsWith("production", "development", false) ? "dev_".concat(this.name()) : this.name();
    }
}
