package de.dallera.app.fragments.edl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.gms.maps.model.MarkerOptions

import de.dallera.app.R
import de.dallera.app.fragments.shop.ShopsFragment
import de.dallera.app.models.AddressItem
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.services.DI
import de.dallera.app.services.EDLService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog

/**
 * This fragment extends ShopsFragment that has a drawer to show pick up shops but this one is for booking the shops
 *
 */
open class DesiredShopFinderFragment : ShopsFragment() {

	private var bookBtn: Button? = null

	private var keyTask: Task? = null

	private var searchTask: Task? = null

	private var shopCallback: ShopCallback? = null

	/**
	 * This stays DEFAULT_KEY until loadDirectionKey returns. Until then, shops whose key differs
	 * from it are shown and treated as disabled.
	 */
	private var directionKey = DEFAULT_KEY

	interface ShopCallback {
		fun onShopSelectedToBook(shop: ShopsItem)
	}

	private val onResultRequestCallback
			= object : ResultOrErrorCallback<List<AddressItem>, RestError<HermesValidationError>> {

		override fun onResult(result: List<AddressItem>?) {
			displaySearchResult(result)
		}

		override fun onError(error: RestError<HermesValidationError>) {
			InfoDialog.handleApiError(activity, error)
		}
	}

	/**
	 * search for postal code through refinement
	 */
	private fun searchForPostalCode(searchQueryString: String) {
		Utils.nonNull(application)
		searchTask = application!!.shopsService.getAddressItemsInBackground(activity, searchQueryString, onResultRequestCallback)
	}

	/**
	 * Adds the shop markers; only shops that are not on holiday and match the direction key get an enabled pin
	 *
	 * @param shopsItems list of shops to be shown
	 */
	override fun addShopMarkers(shopsItems: List<ShopsItem>) {
		// Without a map, no markers are drawn and markerList keeps its previous entries.
		if (map == null) return

		//clear all the earlier markers
		map!!.clear()
		markerList.clear()

		for (i in shopsItems.indices) {

			val item = shopsItems[i]
			val isHoliday = item.isOnHoliday
			val isPartnerShop = item.directionKey == directionKey


			// A shop is bookable only if it is not on holiday, has the same direction key as the
			// postal code and its street does not contain the text "null". setSelectedShop applies
			// the same rule, so keep the two in sync.
			var enabled = !isHoliday && isPartnerShop
			if (item.street != null && item.street!!.contains("null")) {
				enabled = false
			}

			val options = MarkerOptions()
			options.position(item.geoPoint)
			options.title(item.name)
			options.snippet(i.toString())
			options.anchor(1.0f, 1.0f)
			// Every disabled shop gets holidayPin, whatever the reason it is disabled.
			val color = if (enabled) {
				if (item.isParcelLock) parcelLockPin else shopsPin
			} else {
				holidayPin
			}
			options.icon(color)
			options.visible(true)
			//keep markers to a sparse array list
			markerList.append(item.shopId, map!!.addMarker(options))
		}
	}

	override fun getSelectedShop(): ShopsItem? {
		return super.getSelectedShop()
	}

	override fun notifyDrawerState(state: Boolean) {

		super.notifyDrawerState(state)

		//fade and slide the book button with the drawer
		if (!state) {
			// When the drawer is closed the button fades in. When it opens, the button slides left
			// by its own width and fades out.
			bookBtn!!.animate().alpha(1.0f).translationX(0f)
		} else {
			bookBtn!!.animate().alpha(0.0f).translationX(-bookBtn!!.width.toFloat())
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// If a shop is already selected, it is re-applied to refresh the book button, and the key
		// lookup and search are skipped.
		val selectedShop = getSelectedShop()
		if (selectedShop != null) {
			setSelectedShop(selectedShop)
		} else {
			val edlDetails = Utils.nonNull(arguments!!.getSerializable("edlDetails")) as BookableDetails
			val postalCode = edlDetails.postalCode
			// Without a postal code neither the direction key nor shops can be looked up, so an
			// error is shown and the screen is left.
			if (postalCode == null) {
				InfoDialog.showAlertDialog(activity, getString(R.string.title_failed), getString(R.string.edl_shop_finder_error_message_no_postal))
				popFragment()
			} else {
				keyTask = DI.get(EDLService::class.java).loadDirectionKey(activity, postalCode,
						object : ResultOrErrorCallback<Int, RestError<HermesValidationError>> {

							override fun onResult(result: Int?) {
								// A null key leaves directionKey unchanged and starts no search.
								if (result != null) {
									directionKey = result
									//after we have got the direction key of the postal code, we can search for shops through refinement
									searchForPostalCode(postalCode)
								}
							}

							override fun onError(error: RestError<HermesValidationError>) {
								InfoDialog.handleApiError(activity, error)
							}
						})
			}
		}

	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?): View {
		super.onCreateView(inflater, container, savedInstanceState)
		return inflater.inflate(R.layout.fragment_edl_desired_shop_finder, container, false)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Both requests are cancelled when the fragment is destroyed.
		if (searchTask != null) searchTask!!.cancel()
		if (keyTask != null) keyTask!!.cancel()
	}

	override fun onStart() {
		super.onStart()
		val event = getString(R.string.caldalin_event_edl_shopfinder_fragment_start)
		trackPage(event)
	}

	/**
	 * it sets the title and the book button
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setTitle(getString(R.string.edl_headline_shop))
		hideParcelLocks = true

		bookBtn = view.findViewById(R.id.btnBookService)
		// The button is enabled only by setSelectedShop with a shop selected, which is what the !!
		// relies on. Without a callback, a click does nothing.
		bookBtn!!.setOnClickListener {
			if (shopCallback != null) {
				shopCallback!!.onShopSelectedToBook(getSelectedShop()!!)
			}
		}
	}

	override fun setSelectedShop(newShop: ShopsItem?) {
		super.setSelectedShop(newShop)
		var enabled = false
		if (getSelectedShop() != null) {
			enabled = !getSelectedShop()!!.isOnHoliday && getSelectedShop()!!.directionKey == directionKey
			if (enabled && getSelectedShop()!!.street != null && getSelectedShop()!!.street!!.contains("null")) {
				enabled = false
			}
		}
		// bookBtn is needed here, so this must run only after onViewCreated has set it.
		bookBtn!!.isEnabled = enabled
	}

	fun setShopCallback(shopCallback: ShopCallback) {
		this.shopCallback = shopCallback
	}

	companion object {
		private val DEFAULT_KEY = -1
	}
}
