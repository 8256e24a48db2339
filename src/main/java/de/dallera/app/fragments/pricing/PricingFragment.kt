/*
 * Hosts the pricing screen as a list pane plus, when the layout has a detail container, a
 * side-by-side detail pane. The list fragment reports calculations through the PricingCallback
 * methods. onCalculate records the input in this fragment's arguments, then shows a detail
 * fragment in the side pane or, in the single-pane layout, pushes it as a new screen. hasDetails
 * picks between these layouts and is set in onViewCreated, before any callback can arrive.
 */
package de.dallera.app.fragments.pricing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import de.dallera.app.R
import de.dallera.app.fragments.EmptyFragment
import de.dallera.app.fragments.TitleFragment

/**
 * PricingFragment  includes PricingListFragment and PricingDetailFragement
 *
 */
class PricingFragment : TitleFragment(), PricingCallback {
    /**
     * True only when the inflated layout holds the detail container, i.e. the two-pane variant.
     */
    private var hasDetails = false

    // region parcel args
    init {
        // Ensures arguments is never null, so onCalculate always has a Bundle to write into.
        arguments = Bundle()
    }
    // endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pricing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hasDetails = requireView().findViewById<FrameLayout>(R.id.pricingDetailFragment) != null

        // Child fragments are created only on a fresh start; after recreation the fragment manager
        // restores them, so only the callback needs reattaching.
        if (savedInstanceState == null) {

            val pricingListFragment = PricingListFragmentImpl()
            // The list fragment is given this fragment's arguments, which may already hold the
            // last calculation's values.
            pricingListFragment.arguments = arguments
            pricingListFragment.setCallbacks(this)

            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.replace(requireView().findViewById<FrameLayout>(R.id.pricingListFragment).id, pricingListFragment)
            fragmentTransaction.commit()

            if (hasDetails) {
                val detail = childFragmentManager.beginTransaction()
                detail.replace(requireView().findViewById<FrameLayout>(R.id.pricingDetailFragment).id, EmptyFragment())
                detail.commit()
            }
        } else {
            // The restored list fragment is a new instance, so the callback is set on it again;
            // the cast throws if the list container holds another type.
            val pricingListFragment = childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.pricingListFragment).id)
            (pricingListFragment as PricingListFragment).setCallbacks(this)
        }
    }

    // region PricingCallback
    fun onError() {
        val detail = childFragmentManager.beginTransaction()
        detail.replace(requireView().findViewById<FrameLayout>(R.id.pricingDetailFragment).id, EmptyFragment())
        detail.commit()
    }

    override fun onCalculate(width: Int, height: Int, length: Int, countryCode: String, countryValue: String) {
        // Values are stored as strings, and the framework keeps the arguments Bundle across
        // recreation.
        arguments?.let { arguments ->
            arguments.putString("height", height.toString())
            arguments.putString("width", width.toString())
            arguments.putString("length", length.toString())
            arguments.putString("countryCode", countryCode)
            arguments.putString("countryValue", countryValue)
        }

        val pricingDetailFragment = PricingDetailFragmentImpl.instance(width, height, length, countryCode, countryValue)

        if (hasDetails) {
            val detail = childFragmentManager.beginTransaction()
            detail.replace(requireView().findViewById<FrameLayout>(R.id.pricingDetailFragment).id, pricingDetailFragment)
            detail.commit()
        } else {
            pushFragment(pricingDetailFragment)
        }
    }
    // endregion
}
