/*
 * Shows parcel labels in a list with two sections, each under its own header, followed by one FAQ
 * row. The backing list must hold the labels with a tracking id first and the others after them.
 * numberOfCompleteLabels marks where the second header goes, and every row method turns an adapter
 * position into a list index through that count. getView builds the headers and label rows,
 * getLabelItem fills a label row, and the mutation methods change the list, recount and then
 * notify the view.
 */
package de.dallera.app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.fragments.parcellabel.LabelEmptyListFragment
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.util.InfoDialog
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date

class ParcelLabelListAdapter(private val context: Activity, private var parcelLabels: MutableList<ParcelLabel>?) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Counts labels with a tracking id, and rows assume those labels come first in the list. Only
     * insertParcelLabel, removeParcelLabel and setParcelLabels recompute it after construction.
     */
    private var numberOfCompleteLabels = parcelLabels?.filter { it.trackingId != null }?.size ?: 0

    /**
     * Both formats follow the device's locale and its date and time settings; toString joins them
     * to show a date with its time.
     */
    private val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(context)
    private val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)

    /**
     * Binds one label onto a freshly inflated row and returns that same view; every text, icon and
     * visibility is set from this label alone.
     */
    private fun getLabelItem(rowView: View, label: ParcelLabel): View {

        rowView.findViewById<ImageView>(R.id.sourceLogo)?.apply {
            // An auction number wins over a job number; when neither is set, the logo keeps
            // whatever image and visibility the layout gives it.
            when {
                !label.auctionNumber.isNullOrEmpty() -> {
                    setImageResource(R.drawable.ic_ebay_logo)
                    visibility = View.VISIBLE
                }
                !label.jobNo.isNullOrEmpty() -> {
                    setImageResource(R.drawable.ic_csv_logo)
                    visibility = View.VISIBLE
                }
            }
        }

        rowView.findViewById<TextView>(R.id.receiverName)?.apply {
            text = label.receiverName
        }
        rowView.findViewById<TextView>(R.id.senderName)?.apply {
            text = label.senderName
        }
        rowView.findViewById<TextView>(R.id.trackingId)?.apply {
            text = label.trackingId
        }
        rowView.findViewById<TextView>(R.id.creationDate)?.apply {
            text = toString(R.string.parcel_label_created, label.creationDate)
        }
        rowView.findViewById<TextView>(R.id.redemptionDate)?.apply {
            text = toString(R.string.parcel_label_redeemed, label.redemptionDate)
        }

        // Falls back to a dash when the parcel class has no id; parcelClass itself must not be
        // null here or in the price line below.
        rowView.findViewById<TextView>(R.id.idRowParcelLabel)?.apply {
            text = label.parcelClass!!.id ?: "-"
        }

        rowView.findViewById<TextView>(R.id.price)?.apply {
            text = label.parcelClass!!.formattedPrice
        }

        // The creation date is shown only for complete labels that are not yet redeemed; redeemed
        // labels show the redemption date instead.
        rowView.findViewById<TextView>(R.id.creationDate)?.apply {
            visibility = if (label.isComplete && !label.isRedeemed) View.VISIBLE else View.GONE
        }

        rowView.findViewById<TextView>(R.id.error)?.apply {
            visibility = if (!label.isComplete) View.VISIBLE else View.GONE
        }

        rowView.findViewById<ImageView>(R.id.redeemed)?.apply {
            visibility = if (label.isRedeemed) View.VISIBLE else View.GONE
        }

        rowView.findViewById<TextView>(R.id.redemptionDate)?.apply {
            visibility = if (label.isRedeemed) View.VISIBLE else View.GONE
        }

        rowView.findViewById<ImageView>(R.id.deliveryType)?.apply {
            visibility = if (label.isShop2Shop) View.VISIBLE else View.GONE
        }

        rowView.findViewById<ImageView>(R.id.paymentType)?.apply {
            visibility = if (label.isPaid) View.VISIBLE else View.GONE
        }

        // Complete and incomplete labels get different QR icons, matching the error text shown for
        // incomplete ones.
        rowView.findViewById<ImageView>(R.id.qrCode)?.apply {
            if (label.isComplete) {
                setImageResource(R.drawable.ic_qrcode_normal)
            } else {
                setImageResource(R.drawable.ic_qrcode_incomplete)
            }
        }

        return rowView
    }

    /**
     * The dialog is opened through the hosting activity, so context must be that activity subclass
     * or the cast throws.
     */
    private fun onInstructions() {
        val fragment = LabelEmptyListFragment()
        (context as HermesBaseActivity).showDialog(fragment)
    }

    /**
     * Returns null for a missing date, which leaves the text view empty; otherwise it puts the
     * date and the time, joined by one space, into the string resource.
     */
    private fun toString(@StringRes resource: Int, date: Date?): String? {
        return if(date==null){
            return null
        }else{
            context.getString(resource, String.format("%s %s", dateFormat.format(date), timeFormat.format(date)))
        }
    }

    private fun updateNumberOfCompleteLabels() {
        numberOfCompleteLabels = parcelLabels?.filter { it.trackingId != null }?.size ?: 0
    }

    /**
     * Only label rows may be dismissed. With 5 labels of which 2 are complete, position 0 (first
     * header), position 3 (second header, count + 1) and position 7 (FAQ, size + 2) return false.
     */
    fun canDismissRow(position: Int): Boolean {

        if (position == 0) return false

        if (position == numberOfCompleteLabels + 1) return false

        if (position == parcelLabels!!.size + 2) return false

        return true
    }

    // Two section headers plus the FAQ row
    override fun getCount(): Int {
        return parcelLabels!!.size + 3
    }

    /**
     * Maps a position back to a label, or to null for header and FAQ rows. With 5 labels and 2
     * complete, positions 1–2 give indices 0–1, position 3 is the second header, positions 4–6
     * give indices 2–4 (position minus 2), and position 7 is the FAQ row, whose index 5 fails the
     * bounds check.
     */
    override fun getItem(position: Int): ParcelLabel? {
        return when {
            position <= 0 -> null
            position < numberOfCompleteLabels + 1 -> {
                val pos = position - 1
                if (pos <= parcelLabels!!.size - 1)
                    parcelLabels!![pos]
                else
                    null
            }
            position > numberOfCompleteLabels + 1 -> {
                val pos = position - 2
                if (pos <= parcelLabels!!.size - 1)
                    parcelLabels!![pos]
                else
                    null
            }
            else -> null
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every branch inflates a new view instead of reusing convertView, so no row can carry over
     * state from a row of another kind. Positions follow the same layout as getItem.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rowView = convertView

        when {
            position == 0 -> {
                rowView = inflater.inflate(R.layout.list_item_parcel_section_header, parent, false)
                with(rowView.findViewById<TextView>(R.id.listItemHeader)) {
                    text = this@ParcelLabelListAdapter.context.getString(R.string.parcel_label_section_created)
                }
                // The empty hint under the first header appears only when no label has a tracking
                // id.
                if (numberOfCompleteLabels == 0) {
                    rowView.findViewById<RelativeLayout>(R.id.emptySectionInfo).apply {
                        visibility = View.VISIBLE
                    }
                }
            }
            position > 0 && position < numberOfCompleteLabels + 1 -> {
                val curLabel = parcelLabels!![position - 1]
                rowView = getLabelItem(inflater.inflate(R.layout.row_parcel_label, parent, false), curLabel)
                // The last row of a section hides its divider so that it does not run into the
                // next header.
                if (position == numberOfCompleteLabels) {
                    rowView.findViewById<View>(R.id.listDivider).visibility = View.GONE
                }
            }
            position == numberOfCompleteLabels + 1 -> {
                rowView = inflater.inflate(R.layout.list_item_parcel_section_header, parent, false)
                with(rowView.findViewById<TextView>(R.id.listItemHeader)) {
                    setText(R.string.parcel_label_section_prepared)
                }

                rowView.findViewById<Button>(R.id.sectionInfoButton).visibility = View.VISIBLE

                rowView.findViewById<Button>(R.id.sectionInfoButton).setOnClickListener {
                    InfoDialog.showAlertDialog(context,
                            "Vorbereitete Paketscheine",
                            "Hier findest du nationale Adressdaten deiner auf paket-portal.example von ebay oder per Datei importierten Datensätze und kannst daraus Mobile Paketscheine erstellen.",
                            null
                    )
                }

                // When every label is complete, the second section has no rows, so its empty hint
                // is shown.
                if (numberOfCompleteLabels == parcelLabels!!.size) {
                    rowView.findViewById<RelativeLayout>(R.id.emptySectionInfo).apply {
                        visibility = View.VISIBLE
                    }
                }
            }
            position > numberOfCompleteLabels + 1 && position < parcelLabels!!.size + 2 -> {
                val curLabel = parcelLabels!![position - 2]
                rowView = getLabelItem(inflater.inflate(R.layout.row_parcel_label, parent, false), curLabel)
                // The last prepared label sits directly above the FAQ row, so its divider is
                // hidden too.
                if(position==parcelLabels!!.size+1){
                    rowView.findViewById<View>(R.id.listDivider).visibility = View.GONE
                }
            }
            position == parcelLabels!!.size + 2 -> {
                rowView = inflater.inflate(R.layout.row_label_faq, parent, false)
                rowView.findViewById<Button>(R.id.faq).setOnClickListener {
                    onInstructions()
                }
            }
        }

        return rowView!!
    }

    /**
     * position is an index into the label list, not an adapter position, so it must lie between 0
     * and the list size. The caller has to keep complete labels ahead of the rest.
     */
    fun insertParcelLabel(labelToInsert: ParcelLabel, position: Int) {
        parcelLabels!!.add(position, labelToInsert)
        updateNumberOfCompleteLabels()
        notifyDataSetChanged()
    }

    fun removeParcelLabel(parcelLabel: ParcelLabel) {
        // Matches by id rather than by object and removes only the first match. When nothing
        // matches, the list is unchanged, but the count and the view are still refreshed.
        parcelLabels!!.firstOrNull { parcelLabel.id == it.id }?.run {
            parcelLabels!!.remove(this)
        }
        updateNumberOfCompleteLabels()
        notifyDataSetChanged()
    }

    fun setParcelLabels(parcelLabels: List<ParcelLabel>?) {
        // A null list becomes empty so the !! accesses elsewhere never throw. The adapter keeps its
        // own copy, since it removes rows from it.
        this.parcelLabels = if (parcelLabels != null) ArrayList(parcelLabels) else ArrayList()
        updateNumberOfCompleteLabels()
        notifyDataSetChanged()
    }

}
