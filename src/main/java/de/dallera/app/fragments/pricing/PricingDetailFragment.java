/*
 * A TitleFragment subclass that declares no members of its own.
 */
package de.dallera.app.fragments.pricing;

import de.dallera.app.fragments.TitleFragment;

public class PricingDetailFragment extends TitleFragment {

}
