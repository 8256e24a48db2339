/*
 * Defines the string keys for shipment tracking and delivery-forecast extras. getKey returns each
 * constant's string, which often differs from the constant name: DELIVERY_FORECAST_TIME_START maps
 * to "deliveryForecastFromTime".
 */
package de.dallera.app.models.notifications;

public enum PushTrackingExtraKeys {
    TIMESTAMP("timestamp"),
    SHIPMENT_ID("shipmentId"),
    SHIPMENT_STATUS_CODE("shipmentStatusCode"),
    SHIPMENT_STATUS_REASON("shipmentStatusReason"),
    SHIPMENT_STATUS_LOCATION("shipmentStatusLocation"),
    DELIVERY_FORECAST_DATE("deliveryForecastDeliveryDate"),
    DELIVERY_FORECAST_TIME_START("deliveryForecastFromTime"),
    DELIVERY_FORECAST_TIME_END("deliveryForecastToTime");

    private final String key;

    PushTrackingExtraKeys(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }
}
