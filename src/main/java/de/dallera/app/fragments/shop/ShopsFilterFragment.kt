/*
 * Lets the user set shop filter options (three switches and an open-hours spinner) that are stored
 * directly in the shops service. onViewCreated looks up the widgets, and onActivityCreated then
 * loads each one from the service and attaches listeners that write every user change back and set
 * the changed flag. onActivityCreated dereferences the widgets with !!, so onViewCreated must run
 * before it. When the fragment stops, the registered callback is told once if anything changed
 * during its life.
 */
package de.dallera.app.fragments.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.Utils

class ShopsFilterFragment : TitleFragment() {

    /**
     * Set through setCallback; onStop calls it only when changed is true and a callback is set.
     */
    private var callback: ShopsFilterFragment.Callback? = null
    private var shopsService: de.dallera.app.services.ShopsService? = null
    /**
     * Set by any listener that writes a new value to the service and never cleared here, so every
     * later onStop of this instance notifies as well.
     */
    private var changed: Boolean = false
    private var hasBoxesCheckBox: androidx.appcompat.widget.SwitchCompat? = null
    private var acceptsSuitcasesCheckBox: androidx.appcompat.widget.SwitchCompat? = null
    private var onHolidayCheckBox: androidx.appcompat.widget.SwitchCompat? = null
    private var spinner: android.widget.Spinner? = null

    override fun onStart() {
        super.onStart()

        //tracking
        trackPage("shops/filter")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Utils.nonNull(application)
        Utils.nonNull(activity)

        shopsService = application!!.shopsService

        // Each switch is loaded from the service before its listener is attached, so loading the
        // saved value does not count as a change.
        hasBoxesCheckBox!!.isChecked = shopsService!!.isHasBoxes
        hasBoxesCheckBox!!.setOnCheckedChangeListener { compoundButton, b ->
            shopsService!!.isHasBoxes = b
            changed = true
        }

        acceptsSuitcasesCheckBox!!.isChecked = shopsService!!.isAcceptsSuitcases
        acceptsSuitcasesCheckBox!!.setOnCheckedChangeListener { compoundButton, b ->
            shopsService!!.isAcceptsSuitcases = b
            changed = true
        }

        onHolidayCheckBox!!.isChecked = shopsService!!.isOnHoliday
        onHolidayCheckBox!!.setOnCheckedChangeListener { compoundButton, b ->
            shopsService!!.isOnHoliday = b
            changed = true
        }

        //spinner
        val adapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, resources.getStringArray(R.array.open_hour_labels))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner!!.adapter = adapter
        // openHours is used directly as a position into open_hour_labels; for example, a stored
        // value of 2 selects the third label.
        spinner!!.setSelection(shopsService!!.openHours)
        spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                // The spinner can report its current selection after the listener is attached;
                // comparing with the stored value keeps that report from setting changed.
                if (shopsService!!.openHours != position) {
                    shopsService!!.openHours = position
                    changed = true
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }
    }

    public override fun onStop() {
        // The callback runs before super.onStop, while the service already holds the new values.
        if (callback != null && changed) {
            callback!!.onFilterChanged()
        }
        super.onStop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shops_filter, container, false)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These fields must be set before onActivityCreated, which dereferences them with !!.
        hasBoxesCheckBox = this.view!!.findViewById(R.id.hasBoxesSwitch)
        acceptsSuitcasesCheckBox = this.view!!.findViewById(R.id.acceptsSuitcasesSwitch)
        onHolidayCheckBox = this.view!!.findViewById(R.id.onHolidaySwitch)
        spinner = this.view!!.findViewById(R.id.openHoursSpinner)
    }

    fun setCallback(callback: ShopsFilterFragment.Callback) {
        this.callback = callback
    }

    interface Callback {
        fun onFilterChanged()
    }
}
