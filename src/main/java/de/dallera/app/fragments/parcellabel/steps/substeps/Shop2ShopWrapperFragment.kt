/*
 * Hosts the parcel-label shop chooser. A Shop2ShopFragment fills the map container, and detail or
 * filter fragments are swapped into a second container that is shown over it. Two flags record
 * whether detail or filter is open, so a back press first returns to the map before the dialog's
 * own back handling. Choosing a shop puts the ShopsItem into a result Intent under SHOP_ITEM_KEY
 * with REQUEST_CODE, invokes the optional onFinish lambda and calls finish; callers read the shop
 * back with getShopItem.
 */
package de.dallera.app.fragments.parcellabel.steps.substeps

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import de.dallera.app.R
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.fragments.shop.ShopsDetailFragment
import de.dallera.app.fragments.shop.ShopsFilterFragment
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.Utils

class Shop2ShopWrapperFragment : ResultDialogFragment(),
    Shop2ShopFragment.OnShopToShopCallback {

    private var initialAddress: String? = null
    /**
     * Created once and reused, so returning from detail or filter re-attaches the same finder with
     * its selection and callback.
     */
    private var shopFragment: Shop2ShopFragment? = null
    private var shopDetailFragment: Fragment? = null
    private var isInDetailView = false
    private var isInFilterView = false

    private var onFinish: ((ShopsItem) -> Unit)? = null

    private fun showShopFinderFragment() {
        Utils.nonNull(view)
        isInDetailView = false
        isInFilterView = false

        // setInitialAddress must be called before the view is created, because the address reaches
        // the finder only here, when the finder is first created.
        if (shopFragment == null) {
            shopFragment = Shop2ShopFragment()
            if (shopFragment != null) {
                shopFragment!!.setInitialAddressExplicitFunctions(initialAddress)
                shopFragment!!.setShopCallback(this)
            }
        }

        if (shopFragment != null) {
            // Using replace rather than add keeps a single finder in the map container each time
            // this runs.
            val transaction1 = childFragmentManager.beginTransaction()
            transaction1.replace(
                view!!.findViewById<View>(R.id.shopFinderFragmentMap).id,
                shopFragment!!
            )
            transaction1.commit()
        }

        val containerView = view!!.findViewById<FrameLayout>(R.id.shopFinderFragmentDetail)
        // Hiding the detail container uncovers the map; the detail or filter fragment stays
        // attached but is not visible.
        containerView.visibility = View.GONE
    }

    override fun consumeOnBackPressed(): Boolean {
        // For example, back from the filter screen shows the map again and consumes the event,
        // while back from the map falls through to the base handling.
        if (isInDetailView || isInFilterView) {
            showShopFinderFragment()
            return true
        }
        return super.consumeOnBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_shop, container, false)
    }

    override fun onShopSelected(shopsItem: ShopsItem) {
        val result = Intent()
        // The cast selects the Parcelable overload of putExtra, which getShopItem reads back.
        result.putExtra(SHOP_ITEM_KEY, shopsItem as Parcelable)
        setResult(REQUEST_CODE, result)
        onFinish?.invoke(shopsItem)
        finish()
    }

    override fun onShowFilter() {
        Utils.nonNull(view)
        isInFilterView = true
        val fragment = ShopsFilterFragment()
        // The finder is the filter's callback, so filter results go straight to the map; this
        // needs shopFragment, which showShopFinderFragment creates from onViewCreated.
        fragment.setCallback(shopFragment!!)

        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(
            view!!.findViewById<View>(R.id.shopFinderFragmentDetail).id,
            fragment
        )
        transaction.commit()

        val containerView = view!!.findViewById<FrameLayout>(R.id.shopFinderFragmentDetail)
        containerView.visibility = View.VISIBLE
    }

    override fun onShowShop(shopItem: ShopsItem) {
        Utils.nonNull(view)
        isInDetailView = true
        // A new detail fragment is built for each shop and replaces the previous one in the same
        // container.
        shopDetailFragment = ShopsDetailFragment.instance(shopItem)
        if (shopDetailFragment != null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(
                view!!.findViewById<View>(R.id.shopFinderFragmentDetail).id,
                shopDetailFragment!!
            )
            transaction.commit()
        }

        val containerView = view!!.findViewById<FrameLayout>(R.id.shopFinderFragmentDetail)
        containerView.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showShopFinderFragment()
    }

    fun setInitialAddress(initialAddress: String) {
        this.initialAddress = initialAddress
    }

    companion object {
        const val SHOP_ITEM_KEY = "shopItem"
        const val REQUEST_CODE = 574095

        /**
         * The two factories differ in how the result is delivered: this one stores a lambda, and
         * the other sets a target fragment with REQUEST_CODE. onShopSelected calls setResult and
         * the lambda in both cases.
         */
        fun instance(onFinish: ((ShopsItem) -> Unit)? = null) : Shop2ShopWrapperFragment {
            return Shop2ShopWrapperFragment().apply {
                arguments = Bundle()
                this.onFinish = onFinish
            }
        }

        fun instance(targetFragment: Fragment): Shop2ShopWrapperFragment {
            return Shop2ShopWrapperFragment().apply {
                arguments = Bundle()
                setTargetFragment(targetFragment, REQUEST_CODE)
            }
        }

        fun getShopItem(data: Intent): ShopsItem {
            // Reverses onShopSelected by reading the extra under SHOP_ITEM_KEY and casting it back
            // to ShopsItem.
            return data.getParcelableExtra<Parcelable>(SHOP_ITEM_KEY) as ShopsItem
        }
    }

}
