/*
 * Shows a list of DesiredDay rows, each with its date and a checkbox that only displays the day's
 * isSelected flag. Tapping a row keeps at most one date selected and reports the new state through
 * the callback. The selection lives in the DesiredDay objects that are passed in, so selectedDay
 * reads it back from the same list.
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
import de.dallera.app.models.DesiredDay
import de.dallera.app.services.Callback

class EDLDayListAdapter(context: Context, private val itemResource: Int, private val days: List<DesiredDay>,
                        private val callback: Callback<Boolean>) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return days.size
    }

    override fun getItem(position: Int): DesiredDay {
        return days[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A recycled convertView is rebound as it is; a new row is inflated only when none is offered.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        if (view == null) {
            view = inflater.inflate(itemResource, parent, false)
        }
        val day = getItem(position)

        val dayListText = view!!.findViewById<TextView>(R.id.edlDayListItemText)
        dayListText.text = day.date


        // The checkbox ignores taps, so a touch reaches the row's click listener, which owns the
        // selection logic.
        view.findViewById<CheckBox>(R.id.edlDayListItemBtn).isClickable = false
        view.findViewById<CheckBox>(R.id.edlDayListItemBtn).isChecked = day.isSelected

        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Every other date is cleared first, and then the tapped day is toggled. Tapping
                // an already selected day therefore leaves nothing selected, and the callback
                // receives false.
                for (iterDay in days) {
                    if (iterDay.date != day.date) {
                        iterDay.isSelected = false
                    }
                }
                day.isSelected = !day.isSelected
                notifyDataSetChanged()
                callback.accept(day.isSelected)
            }
        })

        return view
    }

    /**
     * Scans every day and returns the date of the last selected one in list order, or null when
     * none is selected.
     */
    val selectedDay: String?
        get() {
            var selectedDay: String? = null
            for (day in days) {
                if (day.isSelected) selectedDay = day.date
            }
            return selectedDay
        }
}
