/*
 * Shows the desired-delivery menu, where four service buttons each lead to a booking screen and a
 * fifth opens an FAQ page in a dialog. onCreateView inflates the layout. onViewCreated then looks
 * up the buttons and attaches their click handlers, and onActivityCreated runs after that: it
 * reads trackingItem and edlDetails from the arguments and enables each button according to
 * edlDetails. Every screen opened from here gets this fragment's own arguments Bundle.
 */
package de.dallera.app.fragments.edl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.WebViewFragment
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.gson.edl.BookableDetails

class DesiredDeliveryFragment : EDLFragment() {

    /**
     * Kept as View references so that setAvailableServices and setViewActions can reach the
     * buttons after the view has been inflated.
     */
    private var serviceDay: View? = null
    private var serviceShop: View? = null
    private var serviceNeighbour: View? = null
    private var servicePlace: View? = null
    private var termBtn: Button? = null

    /**
     * Needs the inflated view, so it is called from onViewCreated and not earlier.
     */
    private fun loadViewComponents() {
        serviceDay = view!!.findViewById<Button>(R.id.dayServiceButton)
        serviceShop = view!!.findViewById<Button>(R.id.shopServiceButton)
        serviceNeighbour = view!!.findViewById<Button>(R.id.neighbourServiceButton)
        servicePlace = view!!.findViewById<Button>(R.id.placeServiceButton)

        termBtn = view!!.findViewById(R.id.btnNoService)
    }

    /**
     * Fills the inherited trackingItem and edlDetails fields from the arguments Bundle. The
     * buttons are already loaded by this point, so setAvailableServices can use them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.let {
            trackingItem = it.getSerializable("trackingItem") as TrackingItem
            edlDetails = it.getSerializable("edlDetails") as BookableDetails
        }

        setAvailableServices()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edl_desired_delivery_list, container, false)
    }

    private fun openEDLDayFragment() {
        openEDLFragment(DesiredDayFragment())
    }

    private fun openEDLFAQFragment() {
        val webViewFragment: WebViewFragment = WebViewFragment.instance(
                getString(R.string.edl_desired_delivery_title),
                getString(R.string.url_edl_faq_term)
        )
        showDialog(webViewFragment)
    }

    /**
     * Passing the same Bundle lets the next screen read trackingItem and edlDetails under the same
     * keys.
     */
    private fun openEDLFragment(fragment: TitleFragment) {
        fragment.arguments = arguments
        pushFragment(fragment)
    }

    private fun openEDLNeighbourFragment() {
        openEDLFragment(DesiredNeighbourFragment())
    }

    private fun openEDLPlaceFragment() {
        openEDLFragment(DesiredPlaceFragment())
    }

    private fun openEDLShopFragment() {
        openEDLFragment(DesiredShopFragment())
    }

    /**
     * A button is enabled only when its matching flag in edlDetails is true. Because this runs
     * last, it sets the final state, including the day button that onViewCreated enabled.
     */
    private fun setAvailableServices() {
        serviceDay!!.isEnabled = edlDetails?.isDayService()!!
        serviceShop!!.isEnabled = edlDetails?.isShopService()!!
        serviceNeighbour!!.isEnabled = edlDetails?.isNeighbourService()!!
        servicePlace!!.isEnabled = edlDetails?.isPlaceService()!!
    }

    private fun setViewActions() {
        serviceDay!!.let {
            it.setOnClickListener {
                openEDLDayFragment()
            }
        }

        serviceShop!!.let {
            it.setOnClickListener {
                openEDLShopFragment()
            }
        }

        serviceNeighbour!!.let {
            it.setOnClickListener {
                openEDLNeighbourFragment()
            }
        }

        servicePlace!!.let {
            it.setOnClickListener {
                openEDLPlaceFragment()
            }
        }

        // The FAQ click is recorded before the dialog is shown.
        termBtn!!.let {
            it.setOnClickListener {
                trackClick(getString(R.string.caldalin_click_edl_main_fragment_faq))
                openEDLFAQFragment()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        trackPage(getString(R.string.caldalin_event_edl_main_fragment_start))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.edl_desired_delivery_title))
        // This is not the final state: setAvailableServices, which runs later, sets the day button
        // from edlDetails.
        view.findViewById<Button>(R.id.dayServiceButton).isEnabled = true

        loadViewComponents()
        setViewActions()
    }
}
