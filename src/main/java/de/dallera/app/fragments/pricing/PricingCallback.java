/*
 * One-method callback passing two int postcodes, a pickup type, weight and size.
 */
package de.dallera.app.fragments.pricing;

public interface PricingCallback {

    void onCalculate(int pickup_postcode, int destination_postcode, int pickup_type, String weight, String size);
}
