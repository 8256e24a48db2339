/*
 * Adapts a mixed list of header rows and shop rows to a list view, choosing each row's layout and
 * binder by the item's itemType. Shop rows show the name, street and city with a display-only
 * checkbox. Tapping a shop row clears every shop with a different name-plus-street key, toggles
 * the tapped one and passes its new state to the callback. selectedShop reads the choice back from
 * the shared DesiredShop objects.
 */
package de.dallera.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import de.dallera.app.R
import de.dallera.app.models.DesiredShop
import de.dallera.app.models.gson.edl.BookableShop
import de.dallera.app.services.Callback

class EDLShopListAdapter(context: Context,
                         private val shopItemLayout: Int, private val headerItemLayout: Int,
                         private val shops: List<DesiredShop>, private val callback: Callback<Boolean>) : BaseAdapter() {

	private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	override fun getCount(): Int {
		return shops.size
	}

	override fun getItem(position: Int): DesiredShop {
		return shops[position]
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	/**
	 * convertView must come from the shop layout, because the view IDs looked up here exist only
	 * there.
	 */
	private fun getShopItemView(convertView: View, shop: DesiredShop): View {
		var view: View? = convertView
		val dayListShopItemName = view!!.findViewById<TextView>(R.id.edlShopItemName)
		dayListShopItemName.text = shop.shopName

		val dayListShopItemStreet = view.findViewById<TextView>(R.id.edlShopItemStreet)
		dayListShopItemStreet.text = shop.street

		val dayListShopItemZip = view.findViewById<TextView>(R.id.edlShopItemCity)
		dayListShopItemZip.text = shop.city

		view.findViewById<CheckBox>(R.id.edlShopItemBtn).isClickable = false
		view.findViewById<CheckBox>(R.id.edlShopItemBtn).isChecked = shop.isSelected

		view.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				for (iterShop in shops) {
					// Shops are matched by their name concatenated with their street. Entries with
					// the same key as the tapped shop keep their flag, and a null part throws.
					if (iterShop.shopName!! + iterShop.street!! != shop.shopName!! + shop.street!!) {
						iterShop.isSelected = false
					}
				}
				shop.isSelected = !shop.isSelected
				notifyDataSetChanged()
				callback.accept(shop.isSelected)
			}
		})

		return view
	}

	private fun getHeaderItemView(convertView: View, shop: DesiredShop): View {
		var view: View? = convertView
		val header = view!!.findViewById<TextView>(R.id.listItemHeader)
		header.text = shop.header

		return view
	}

	/**
	 * Two view types keep header and shop views in separate recycling pools. Each itemType must
	 * therefore be 0 or 1.
	 */
	override fun getViewTypeCount(): Int {
		return 2
	}

	override fun getItemViewType(position: Int): Int {
		return getItem(position).itemType
	}

	private fun getItemViewTypeLayout(position: Int): Int {
		// item type 0 marks a header row
		return if (shops[position].itemType == 0) headerItemLayout else shopItemLayout
	}

	/**
	 * Recycling by view type means a reused convertView already has the layout that
	 * getItemViewTypeLayout would inflate for this position.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var view: View? = convertView
		if (view == null) {
			view = inflater.inflate(getItemViewTypeLayout(position), parent, false)
		}
		val shop = getItem(position)
		// Any type other than SHOP_ITEM is bound as a header row.
		return if (getItemViewType(position) == DesiredShop.SHOP_ITEM)
			getShopItemView(view!!, shop) else
			getHeaderItemView(view!!, shop)
	}

	/**
	 * Returns the BookableShop of the last selected entry in list order, or null when no entry is
	 * selected.
	 */
	val selectedShop: BookableShop?
		get() {
			var selectedShop: BookableShop? = null
			for (shop in shops) {
				if (shop.isSelected) selectedShop = shop.shop
			}
			return selectedShop
		}
}
