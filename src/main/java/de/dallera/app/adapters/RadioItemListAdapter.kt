/*
 * Shows a list of choices, and each row has an icon, a checkbox, an info button and optional error
 * text. Selection state lives in the isSelected flag of each RadioInfoItem. getView,
 * getSelectedItemType and setSelectedInfoItem therefore all read and write the same shared items.
 * Clicking a selectable row clears every flag, sets the clicked one and reports its type through
 * onSelectionChanged.
 */
package de.dallera.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.dallera.app.R
import de.dallera.app.models.parcel.RadioInfoItem
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.hide
import de.dallera.app.util.show

class RadioItemListAdapter<T>(private val context: Context?, private val radioItems: List<RadioInfoItem<T>>, private val onSelectionChanged: ((T) -> Unit)? = null) : BaseAdapter() {

    private val inflater:LayoutInflater

    init{
        inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Clears every flag and rebinds all rows, so no other row keeps a checked box or an enabled
     * icon.
     */
    private fun deselectAllItems(){
        radioItems.forEach {
            it.isSelected = false
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return radioItems.size
    }

    override fun getItem(position: Int): RadioInfoItem<T> {
        return radioItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Walks the whole list and returns the type of the last selected item, or null when nothing is
     * selected or the selected item has no type.
     */
    fun getSelectedItemType(): T? {
        var type: T? = null
        radioItems.forEach { item ->
            if(item.isSelected)
                type = item.type
        }
        return type
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows are reused through convertView, so every part of the row below is set again for
        // this item, listeners included.
        var view = convertView ?: inflater.inflate(R.layout.list_radio_item_type, parent, false)

        val curItem = getItem(position)

        val id = if (curItem.isSelected) curItem.enabledImageState else curItem.disabledImageState
        val image:ImageView = view.findViewById(R.id.deliveryImage)
        if (context != null) {
            image.setImageDrawable(ContextCompat.getDrawable(context, id))
        }

        val desc: String? = context?.getString(curItem.descriptionResource)
        with(view.findViewById<TextView>(R.id.itemText)) {
            text = desc
        }
        val cb = view.findViewById<CheckBox>(R.id.itemCheckbox).apply {
            isChecked = curItem.isSelected
            // The checkbox takes no clicks itself; the row's click listener drives it.
            isClickable = false
        }

        with(view.findViewById<Button>(R.id.itemInfoButton)){
            setOnClickListener {
                val infoTitle = this@RadioItemListAdapter.context?.getString(curItem.infoTitleResource)
                InfoDialog.showAlertDialog(this@RadioItemListAdapter.context, infoTitle, curItem.infoMessageResource)
            }
        }

        view.setOnClickListener{
            // Clicking an already selected or non-selectable row does nothing, so tapping a
            // selection again never clears it. The checkbox and icon of this row are updated
            // directly, so the change shows without waiting for the rebind.
            if (curItem.isSelectable && !curItem.isSelected) {
                deselectAllItems()
                curItem.isSelected = !curItem.isSelected
                cb.isChecked = curItem.isSelected
                // The callback fires only when the item has a non-null type.
                curItem.type?.let { onSelectionChanged?.invoke(it) }

                val id2 = if(curItem.isSelected) curItem.enabledImageState else curItem.disabledImageState
                if (context != null) {
                    image.setImageDrawable(ContextCompat.getDrawable(context, id2))
                }
            }
        }

        // A literal error string takes precedence over the resource id. An id of 0 means no error,
        // and then the error view is hidden.
        if (curItem.errorMessageString != null){
            with(view.findViewById<TextView>(R.id.errorText)){
                show(this)
                text = curItem.errorMessageString
            }
        }
        else if (curItem.errorMessage != 0){
            with(view.findViewById<TextView>(R.id.errorText)){
                show(this)
                text = this@RadioItemListAdapter.context?.getString(curItem.errorMessage)
            }
        }
        else{
            with(view.findViewById<TextView>(R.id.errorText)){
                hide(this)
            }
        }

        return view
    }

    /**
     * Matching uses identity (===), so only the very same type instance selects an item. Passing
     * null selects items whose type is null, and every matching item is selected.
     */
    fun setSelectedInfoItem(type: T?) {
        deselectAllItems()

        radioItems.forEach { item ->
            if(item.type === type) {
                item.isSelected = true
            }
        }
        notifyDataSetChanged()
    }
}
