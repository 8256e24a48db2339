/*
 * Reads string settings from the classpath resource config.properties. The resource is loaded on
 * the first lookup and cached in a static field. Named getters each read one fixed key.
 */
package de.dallera.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kotlin.jvm.internal.Intrinsics;

public final class Config {
    public static final Config INSTANCE = new Config();
    /**
     * Stays null until the first getProperty call; the apiBaseUrlV2 initializer below makes that
     * call while the class initializes.
     */
    private static Properties properties;
    /** The same value as getApiBaseUrlV2(), for Kotlin's property syntax. */
    public static final String apiBaseUrlV2 = getApiBaseUrlV2();

    private Config() {
    }

    /**
     * Loads the file only when nothing is cached, and rethrows an IOException as an Error. A key
     * absent from the file fails the not-null check instead of returning null.
     */
    private static String getProperty(String name) {
        if (properties == null) {
            Properties newProperties = new Properties();
            properties = newProperties;
            try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
                if (newProperties != null) {
                    newProperties.load(in);
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (IOException e) {
                throw new Error(e);
            }
        }
        Properties loadedProperties = properties;
        if (loadedProperties != null) {
            String property = loadedProperties.getProperty(name);
            Intrinsics.checkExpressionValueIsNotNull(property, "properties!!.getProperty(name)");
            return property;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Compares two pairs of constant strings, so as written it returns true.
     */
    public static boolean isProductionRelease() {
        return Intrinsics.areEqual("production", "production") && Intrinsics.areEqual("release", "release");
    }

    public static String getApiBaseUrlV2() {
        return getProperty("api_base_url_V2");
    }

    public static String getKillServerUrl() {
        return getProperty("kill_server");
    }

    public static String getRemoteConfigUrl() {
        return getProperty("remote_config_url");
    }

    public static String getShopFinderApiKey() {
        return getProperty("shop_finder_api_key");
    }

    public static String getShopFinderBaseUrl() {
        return getProperty("shop_finder_base_url");
    }

    /** The authorization (tokenization key or client token) the PayPal payment's Braintree SDK starts with. */
    public static String getPayPalAuthorization() {
        return getProperty("paypal_authorization");
    }
}
