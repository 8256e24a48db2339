/*
 * A TitleFragment that stores one PricingCallback reference, which callers set and read through
 * its accessors.
 */
package de.dallera.app.fragments.pricing;

import de.dallera.app.fragments.TitleFragment;

public class PricingListFragment extends TitleFragment {


    /**
     * Null until setCallbacks is called; the getter returns whatever was last set, including null.
     */
    private PricingCallback callbacks;

    public final PricingCallback getCallbacks() {
        return this.callbacks;
    }

    public final void setCallbacks(PricingCallback callback) {
        this.callbacks = callback;
    }
}
