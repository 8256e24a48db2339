/*
 * Shows an options dialog for a long-pressed tab, after first selecting that tab. The dialog has
 * delete-all and mark-all-read checkboxes that clear each other, plus a both-tabs checkbox. OK
 * passes the both-tabs flag to the fragment's deleteAllShipments or markAllUpdatesAsRead, and
 * cancel only dismisses.
 */
package de.dallera.app.fragments.tracking

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import de.dallera.app.R

internal class TabHoldListener(private val fragment: TrackingListFragment, private val tab: TabLayout.Tab) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // The tab is selected before the dialog appears, so the long-pressed tab becomes the
        // selected one.
        tab.select()

        val dialogLayout = LayoutInflater.from(fragment.context).inflate(R.layout.dialog_shipment_tab_option, null)
        val builder = AlertDialog.Builder(fragment.context!!)
        builder.setView(dialogLayout)
        val dialog = builder.create()

        // Clicking one action checkbox unchecks the other but never checks anything itself, so
        // both may end up unchecked.
        val deleteOption = dialogLayout.findViewById<CheckBox>(R.id.deleteAllCheckBtn)
        deleteOption.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val readAllOption = dialogLayout.findViewById<CheckBox>(R.id.readAllCheckBtn)
                readAllOption.setChecked(false)
            }
        })
        val readOption = dialogLayout.findViewById<CheckBox>(R.id.readAllCheckBtn)
        readOption.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val deleteAllOption = dialogLayout.findViewById<CheckBox>(R.id.deleteAllCheckBtn)
                deleteAllOption.setChecked(false)
            }

        })

        val cancelDisplay = dialogLayout.findViewById<Button>(R.id.cancelBtnTab)
        cancelDisplay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }

        })

        val okDisplay = dialogLayout.findViewById<Button>(R.id.okBtn)
        okDisplay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Delete is tested first, so it wins if both boxes are checked. With neither
                // checked, OK only closes the dialog.
                if (deleteOption.isChecked()) {
                    fragment.deleteAllShipments(dialogLayout.findViewById<CheckBox>(R.id.bothTabsCheckBtn).isChecked())
                } else if (readOption.isChecked()) {
                    fragment.markAllUpdatesAsRead(dialogLayout.findViewById<CheckBox>(R.id.bothTabsCheckBtn).isChecked())
                }
                dialog.dismiss()
            }
        })

        val dialogTitle = dialogLayout.findViewById<TextView>(R.id.titleText)
        // Position 0 gets the from-me title, and every other position gets the to-me title.
        val titleRes = if (tab.getPosition() == 0) R.string.title_tab_from_me else R.string.title_tab_to_me
        dialogTitle.setText(titleRes)

        dialog.show()
        // Returning true consumes the long click.
        return true
    }
}
