/*
 * Shows the details of one shop: address, phone, services, a holiday notice, a weekly
 * opening-hours table, a map centred on the shop and a shop image that can be enlarged, with
 * actions to call, add a contact, get a route and share. instance() stores the ShopsItem in the
 * arguments, and onViewCreated reads it back, fills the static labels and wires the buttons.
 * onResume renders the hours and starts the image load task, which onPause cancels. The share text
 * is built from several getters, and the hours part is read back from the rows already drawn in
 * the view. Adding a contact loops through the permission check, onRequestPermissionsResult and
 * the denied dialog back into onAddContact.
 */
package de.dallera.app.fragments.shop

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import de.dallera.app.HermesApplication
import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.HourItem
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.Utils
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.PermissionService
import de.dallera.app.tasks.Task
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.hide
import de.dallera.app.util.show

import java.text.ParseException
import java.util.Calendar
import java.util.Date

class ShopsDetailFragment : TitleFragment() {

    /**
     * Set once in onViewCreated from the "item" argument; nearly every method dereferences it with
     * !!, so they all assume onViewCreated has run.
     */
    private var shopsItem: ShopsItem? = null
    private var titleContainer: View? = null
    private var shopImageContainer : View? = null
    private var shopImage : ImageView? = null

    private var mapFragment: SupportMapFragment? = null
    private var shareButton : Button? = null

    private var map: GoogleMap? = null

    /**
     * Handle for the image load started in each onResume, so onPause can cancel it.
     */
    private var shopImageTask : Task? = null

    /**
     * Width of the shop image before it is enlarged; the collapse branch of toggleShopImage uses
     * it to restore the small size.
     */
    private var shopImageWidth = 0
    /**
     * Fades the resize indicator. Its alpha doubles as the expanded/collapsed flag that
     * toggleShopImage checks.
     */
    private var alphaAnimator: ObjectAnimator? = null

    protected fun getMap(): GoogleMap? {
        return map
    }

    override fun onStart() {
        super.onStart()
        trackPage("shops/details")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shops_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = Utils.nonNull<Bundle>(arguments)
        // The key "item" must match the one written by instance() in the companion object.
        this.shopsItem = args.getSerializable("item") as ShopsItem

        (view.findViewById<View>(R.id.title) as TextView).text = shopsItem!!.name
        (view.findViewById<View>(R.id.street) as TextView).text = shopsItem!!.street
        (view.findViewById<View>(R.id.city) as TextView).text = shopsItem!!.zipCode + " " + shopsItem!!.city
        val phoneBtn = view.findViewById<View>(R.id.phone) as Button
        phoneBtn.setOnClickListener(
            View.OnClickListener {
                trackClick("shops/call")
                // ACTION_VIEW with a tel: URI opens a dialer with the number filled in rather than
                // placing the call. If no app handles it, a toast is shown instead of a crash.
                val callIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("tel:" + shopsItem!!.phone!!)
                )
                try {
                    startActivity(callIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "Keine Telefon-App gefunden", Toast.LENGTH_LONG).show()
                }
            }
        )
        // The listener is attached first, but the button is hidden when the shop has no phone, so
        // the click can only come from a shop that has one.
        if (shopsItem!!.hasPhone()) {
            phoneBtn.text = shopsItem!!.phone
        } else {
            phoneBtn.visibility = View.GONE
        }
        view.findViewById<View>(R.id.btnAddContact)
            .setOnClickListener(View.OnClickListener {
                onAddContact()
            })
        view.findViewById<View>(R.id.btnRoute).setOnClickListener(View.OnClickListener {
            onRoute()
        })

        val detailMapView = requireView().findViewById<FrameLayout>(R.id.mapDetail)
        mapFragment = detailMapView as? SupportMapFragment

        // On this path a new SupportMapFragment is put into the mapDetail container through the
        // child fragment manager. setupMapPosition is only called here.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            if (mapFragment != null) {
                val ft = childFragmentManager.beginTransaction()
                ft.replace(R.id.mapDetail, mapFragment!!)
                ft.commit()
            }

            setupMapPosition()
        }

        (requireView().findViewById<View>(R.id.pin) as ImageView).setImageResource(pinImageForShop())
        val serviceText = requireView().findViewById<TextView>(R.id.serviceText)
        serviceText.text = serviceListInfo

        titleContainer = view.findViewById<View>(R.id.titleContainer)
        shopImageContainer = view.findViewById<View>(R.id.shopImageContainer)
        shopImage = view.findViewById<View>(R.id.shopImage) as ImageView?
        shopImageContainer!!.visibility = View.INVISIBLE

        // Disabling the image on click blocks a second toggle while the indicator animation runs.
        // The alphaAnimator end listener enables it again.
        shopImage!!.setOnClickListener(
            View.OnClickListener {
                shopImage!!.isEnabled = false
                toggleShopImage()
            }
        )

        // An empty holidayInfo means no holiday, or dates that could not be parsed, so the label
        // is hidden.
        val infoText = holidayInfo
        if (infoText.isEmpty()) {
            hide(requireView().findViewById(R.id.holidayInfoLabel))
        } else {
            show(requireView().findViewById(R.id.holidayInfoLabel))
            (requireView().findViewById<View>(R.id.holidayInfoLabel) as TextView).text = holidayInfo
        }

        // The animator drives the indicator's alpha to 0. start() fades it out when the image is
        // enlarged and reverse() fades it back in on collapse.
        val fadeOut = PropertyValuesHolder.ofFloat("alpha", 0f)
        alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(
            requireView().findViewById<ImageView>(R.id.shopImageResizeIndicator),
            fadeOut
        )

        alphaAnimator!!.addListener(
            object : AnimatorListenerAdapter() {
                // Runs after both start() and reverse(), so the image becomes clickable again
                // after either direction of the toggle.
                override fun onAnimationEnd(animation: Animator) {
                    shopImage!!.isEnabled = true
                }
            }
        )

        shareButton = view.findViewById<View>(R.id.btnShare) as Button?
        shareButton!!.setOnClickListener(onShareClickListener)
    }

    override fun onResume() {
        super.onResume()

        val app: HermesApplication = Utils.nonNull<HermesApplication>(application)
        Utils.nonNull(activity)

        // Hours are rendered on every resume. displayOpenHours first removes the existing rows, so
        // repeated resumes do not stack duplicates.
        if (shopsItem != null && shopsItem!!.getBusinessHours() != null) {
            displayOpenHours(Utils.nonNull<View>(view), shopsItem!!.getBusinessHours())
        }

        // The container stays INVISIBLE (set in onViewCreated) until the callback reports success,
        // so a failed load leaves no empty frame.
        shopImageTask = app.shopsService.getShopImage(
            activity!!,
            shopImage!!,
            shopsItem!!.shopId,
            object : Callback<Boolean> {
                override fun accept(success: Boolean?) {
                    shopImageContainer!!.visibility = if (success!!) View.VISIBLE else View.INVISIBLE
                }
            }
        )
    }

    /**
     * The getter builds a new listener on each access. The share text is computed only on click,
     * so it reflects the hour rows drawn at that moment.
     */
    private val onShareClickListener: View.OnClickListener
        get() = View.OnClickListener { // create the send intent
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "PaketShop Informationen")
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText)
            shareIntent.type = "text/plain"

            startActivity(Intent.createChooser(shareIntent, "Teilen mit:"))
        }

    /**
     * Toggles the image between its layout size and a full-width 4:3 banner. The title container's
     * top margin grows or shrinks by the same height, so the title moves down below the enlarged
     * image.
     */
    private fun toggleShopImage() {
        val parentWidth = (titleContainer!!.parent as ViewGroup).width
        // enableTransitionType exists only from API 16. Enabling CHANGING on the parents animates
        // the resize and the margin shift instead of jumping.
        if (Build.VERSION.SDK_INT >= 16) {
            (titleContainer!!.parent as ViewGroup).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            (titleContainer!!.parent.parent as ViewGroup).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            (shopImageContainer as ViewGroup).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        }

        // For example, a parent 1080 px wide gives an enlarged height of 1080 * 3 / 4 = 810 px.
        val imageHeight = parentWidth * 3 / 4
        val arrow: ImageView = requireView().findViewById<View>(R.id.shopImageResizeIndicator) as ImageView

        // A visible indicator (alpha not 0) means the image is small, so this branch enlarges it.
        // The else branch undoes exactly the same margin change.
        if (arrow.alpha != 0f) {
            // The small width is captured before the layout params change it, so the collapse can
            // return to it.
            shopImageWidth = shopImage!!.width
            val lp = titleContainer!!.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin += imageHeight
            titleContainer!!.layoutParams = lp
            val lp2 = shopImageContainer!!.layoutParams
            lp2.width = parentWidth
            lp2.height = imageHeight
            shopImageContainer!!.layoutParams = lp2
            alphaAnimator!!.start()
        } else {
            val lp = titleContainer!!.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin -= imageHeight
            titleContainer!!.layoutParams = lp
            val lp2 = shopImageContainer!!.layoutParams
            lp2.width = shopImageWidth
            // The collapsed height keeps the 4:3 ratio. For example, a width of 400 gives 300.
            lp2.height = shopImageWidth * 3 / 4
            shopImageContainer!!.layoutParams = lp2
            alphaAnimator!!.reverse()
        }
    }

    /**
     * Parcel lock takes precedence over holiday, so a parcel lock on holiday still gets the
     * parcel-lock pin.
     */
    private fun pinImageForShop(): Int =
        if (shopsItem!!.isParcelLock) {
            R.drawable.ic_shops_pin_parcel_lock
        } else {
            if (shopsItem!!.isOnHoliday) {
                R.drawable.ic_shops_pin_holiday
            } else {
                R.drawable.ic_shops_pin_normal
            }
        }

    /**
     * Only the first holiday in the list is used. A missing bound is passed as "", and any parse
     * failure falls through to the empty string, which callers treat as no holiday.
     */
    private val holidayInfo: String
        get() {
            val holidays = shopsItem!!.holidays
            if (holidays != null && holidays.isNotEmpty()) {
                val (from, to) = holidays[0]
                try {
                    val tFrom: Date? = ShopsFragment.HOLIDAY_IN_FORMAT.parse(from ?: "")
                    val tTo: Date? = ShopsFragment.HOLIDAY_IN_FORMAT.parse(to ?: "")
                    return ("Urlaub von " +
                            ShopsFragment.HOLIDAY_OUT_FORMAT_LONG.format(tFrom ?: "") +
                            " bis " +
                            ShopsFragment.HOLIDAY_OUT_FORMAT_LONG.format(tTo ?: ""))
                } catch (e: ParseException) {
                    // do nothing
                }
            }
            return ""
        }

    /**
     * Header, then an optional holiday paragraph, then one line per row in the openHours layout.
     * Each row is written as weekday, two spaces, morning column, four spaces, afternoon column.
     * Without a view only the header and holiday text remain.
     */
    private val openHoursInfo: String
        get() {
            val sharingOpenHours = StringBuilder("Öffnungszeiten:")
            val holidayInfo = holidayInfo
            sharingOpenHours.append(if (holidayInfo.isEmpty()) "" else "\n\n$holidayInfo")
            val root = view
            if (root != null) {
                val parent = root.findViewById<LinearLayout>(R.id.openHours)
                val count = parent.childCount
                for (index in 0 until count) {
                    val hour = parent.getChildAt(index)
                    val weekday = hour.findViewById<TextView>(R.id.weekday)
                    val morning = hour.findViewById<TextView>(R.id.morning)
                    val afternoon = hour.findViewById<TextView>(R.id.afternoon)
                    sharingOpenHours.append("\n")
                    sharingOpenHours.append(weekday.text)
                    sharingOpenHours.append("  ")
                    sharingOpenHours.append(morning.text)
                    sharingOpenHours.append("    ")
                    sharingOpenHours.append(afternoon.text)
                }
            }
            val openHoursInfo = sharingOpenHours.toString()
            return openHoursInfo
        }

    /**
     * The three base services always appear, each followed by a newline, and boxes and suitcases
     * are added when flagged. For a parcel lock the whole text is replaced by a single line.
     */
    private val serviceListInfo: String
        get() {
            var serviceText = getString(R.string.shop_service_accepts_boxes) + "\n"
            serviceText += getString(R.string.shop_service_picks_up_boxes) + "\n"
            serviceText += getString(R.string.shop_service_accepts_returns) + "\n"
            serviceText += (if (shopsItem!!.isHasBoxes) getString(R.string.shop_service_has_boxes) + "\n" else "")
            serviceText += if (shopsItem!!.isAcceptsSuitcases) getString(R.string.shop_service_accepts_suitcases) + "\n" else ""
            // The safe call here differs from the !! used above, but shopsItem has already been
            // dereferenced by then, so both see the same item.
            if (shopsItem?.isParcelLock == true) {
                serviceText = getString(R.string.shop_service_parcel_locks)
            }
            return serviceText
        }

    /**
     * Builds name, street, then "zip city", each on its own line, and a last "Tel.:" line only
     * when the shop has a phone (with no trailing newline).
     */
    private val addressInfo: String
        get() {
            var addressInfo = ""
            addressInfo += """${shopsItem!!.name}
"""
            addressInfo += """${shopsItem!!.street!!}
"""
            addressInfo += "${shopsItem!!.zipCode!!} ${shopsItem!!.city!!}\n"
            addressInfo += if (shopsItem!!.hasPhone()) "Tel.: ${shopsItem!!.phone!!}" else ""
            return addressInfo
        }

    /**
     * Joins the address, hours and services blocks, each followed by a blank line, and ends with
     * the shop finder URL whose shopid parameter is this shop's ID.
     */
    private val sharingText: String
        get() {
            var sharingMessage = ""
            sharingMessage += """$addressInfo

"""
            sharingMessage += """$openHoursInfo

"""
            sharingMessage += """$sharingServiceInfo

"""
            sharingMessage += "https://www.shopfinder.example/paketshopfinder/int/hpsf.html?shopid="
            sharingMessage += shopsItem!!.shopId.toString()
            return sharingMessage
        }

    private val sharingServiceInfo: String
        get() = "Services:\n$serviceListInfo"

    /**
     * Builds seven rows from Monday to Sunday. Each HourItem is routed to its day's row by a
     * three-letter code. A day's first interval fills the morning column and a later one fills the
     * afternoon column. Days with no entry are marked closed, and today's row is coloured.
     */
    private fun displayOpenHours(root: View, openHoursList: List<HourItem>?) {

        val cal = Calendar.getInstance()
        // Shifts Calendar's Sunday=1 numbering to Monday=0. For example, Monday (2) gives (2+5)%7
        // = 0, Saturday (7) gives 12%7 = 5 and Sunday (1) gives 6.
        val today = (cal[Calendar.DAY_OF_WEEK] + 5) % 7

        val weekdays = arrayOf(
            "Montag",
            "Dienstag",
            "Mittwoch",
            "Donnerstag",
            "Freitag",
            "Samstag",
            "Sonntag"
        )
        val openHoursLayout =
            root.findViewById<View>(R.id.openHours) as ViewGroup
        openHoursLayout.removeAllViews()

        // Rows are inflated up front with the parent only for layout params (attach false), so
        // entries can arrive in any order. They are added to the layout in weekday order at the
        // end.
        val openHoursViews: MutableList<View?> = ArrayList()
        for (index in 0..6) {
            openHoursViews.add(
                LayoutInflater.from(activity)
                    .inflate(R.layout.hour_line, openHoursLayout, false)
            )
        }

        // Each HourItem is destructured as a day code plus the start and end of one interval. The
        // list must not be null; onResume checks this before calling.
        for ((weekday, morning, afternoon) in openHoursList!!) {
            val index = when (weekday) {
                "Mon" -> 0
                "Tue" -> 1
                "Wed" -> 2
                "Thu" -> 3
                "Fri" -> 4
                "Sat" -> 5
                "Sun" -> 6
                else -> -1
            }
            // An unknown day code takes the else branch, which continues to the next entry, so
            // unrecognised days are skipped.
            val hourView: View = if (index != -1) openHoursViews[index]!! else null ?: continue
            val weekdayLabel = hourView.findViewById<TextView>(R.id.weekday)
            weekdayLabel.text = getString(R.string.label_punctuation, weekdays[index])
            val morningLabel = hourView.findViewById<TextView>(R.id.morning)
            val afternoonLabel =
                hourView.findViewById<TextView>(R.id.afternoon)
            // Example: ("Mon","09:00","12:00") then ("Mon","14:00","18:00") gives morning
            // "09:00-12:00" and afternoon "14:00-18:00". A first interval of exactly 00:01 to
            // 23:59 shows the full-time string instead.
            if (morningLabel.text.isEmpty()) {
                if ("00:01" == morning && "23:59" == afternoon) {
                    morningLabel.setText(R.string.shops_opening_hours_fulltime)
                } else {
                    morningLabel.text = "$morning-$afternoon"
                }
            } else {
                afternoonLabel.text = "$morning-$afternoon"
            }
            if (index == today) {
                val color = resources.getColor(R.color.primary)
                weekdayLabel.setTextColor(color)
                morningLabel.setTextColor(color)
                afternoonLabel.setTextColor(color)
            }
        }

        // A row whose weekday label is still empty received no entry, so it is labelled with its
        // day name and marked closed. index tracks the row position to pick that name.
        var index = 0
        for (hour in openHoursViews) {
            val weekdayLabel = hour!!.findViewById<TextView>(R.id.weekday)
            val morningLabel = hour.findViewById<TextView>(R.id.morning)
            if (weekdayLabel.text
                    .isEmpty()
            ) {
                weekdayLabel.text =
                    getString(R.string.label_punctuation, weekdays[index])
                morningLabel.setText(R.string.shops_opening_hours_closed)
            }
            openHoursLayout.addView(hour)
            ++index
        }
    }

    override fun onPause() {
        super.onPause()

        // Stops the image load started in onResume, so its callback does not touch the views while
        // the fragment is paused.
        shopImageTask!!.cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only a granted result for this request code retries the contact insert. A denial, an
        // empty result or any other request code shows the denied dialog.
        if (requestCode == PERMISSIONS_REQUEST_CODE_READ_CONTACTS_SHOP && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onAddContact()
        } else {
            showPermissionDeniedDialog()
        }
    }

    /**
     * The dialog's allow button calls onAddContact again, which repeats the permission request.
     */
    private fun showPermissionDeniedDialog() {
        InfoDialog.showActionDialog(
            context,
            getString(R.string.title_hint),
            getString(R.string.permission_addresses_denied),
            null,
            getString(R.string.button_allow),
            retryPermissionRequestListener()
        )
    }

    private fun retryPermissionRequestListener(): DialogInterface.OnClickListener {
        val permissionRequestListener = DialogInterface.OnClickListener { dialog, which -> onAddContact() }
        return permissionRequestListener
    }

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it asks PermissionService
     * to request it with this fragment and request code and returns false; the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun checkAndRequestContactsPermission(): Boolean {
        var permissionGranted = true
        Utils.nonNull(activity)
        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionGranted = false
            DI.get(PermissionService::class.java).requestPermission(
                activity,
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_CODE_READ_CONTACTS_SHOP,
                this
            )
        }

        return permissionGranted
    }

    private fun onAddContact() {
        trackClick("shops/addcontact")
        Utils.nonNull(activity)
        // Without the permission the method stops here. It is re-entered from
        // onRequestPermissionsResult or the denied dialog.
        if (!checkAndRequestContactsPermission()) {
            return
        }
        // The insert screen opens when no contact with the shop's exact name exists. Otherwise an
        // alert tells the user the shop is already saved.
        if (!checkAndRequestContactsPermission() || !hasContact()) {
            val contactsIntent = Intent(
                Intent.ACTION_INSERT,
                ContactsContract.Contacts.CONTENT_URI
            )
            contactsIntent.type = ContactsContract.Contacts.CONTENT_TYPE
            contactsIntent.putExtra(ContactsContract.Intents.Insert.NAME, shopsItem!!.name)
            contactsIntent.putExtra(
                ContactsContract.Intents.Insert.POSTAL_TYPE,
                "Work"
            )
            contactsIntent.putExtra(
                ContactsContract.Intents.Insert.POSTAL,
                shopsItem!!.street + "\n" + shopsItem!!.zipCode + " " + shopsItem!!.city
            )
            if (shopsItem!!.hasPhone()) {
                contactsIntent.putExtra(
                    ContactsContract.Intents.Insert.PHONE_TYPE,
                    "Work"
                )
                contactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE, shopsItem!!.phone)
            }
            startActivity(contactsIntent)
        } else {
            val alertDialogBuilder = AlertDialog.Builder(activity!!)
            alertDialogBuilder.setMessage("Der PaketShop existiert bereits in deinen Kontakten!")
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setNeutralButton(R.string.button_ok, null)
            alertDialogBuilder.show()
        }
    }

    /**
     * Queries the Data table for rows whose display name equals the shop name exactly; one or more
     * rows counts as found. The cursor is closed before returning.
     */
    private fun hasContact(): Boolean {
        Utils.nonNull(activity)
        val operation = activity!!
        val cr = operation.contentResolver
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(ContactsContract.Data._ID)
        val selection: String = ContactsContract.Data.DISPLAY_NAME + "=?"
        val selectionArguments = arrayOf(shopsItem!!.name)
        val cur = cr.query(uri, projection, selection, selectionArguments, null)
        val contactFound = cur != null && cur.count > 0
        cur?.close()
        return contactFound
    }

    /**
     * Opens a Google Maps directions URL from the shops service's reference point to the shop. For
     * example, reference (53.55, 9.99) and shop (53.6, 10.0) give
     * saddr=53.55,9.99&daddr=53.6,10.0. mapReference must already be set, because of the !!.
     */
    private fun onRoute() {
        trackClick("shops/route")
        val app = Utils.nonNull<HermesApplication>(application)
        val mapReference: LatLng = app.shopsService.mapReference!!
        val shopsItem = shopsItem!!
        val latitude = shopsItem.latitude.toString()
        val longitude = shopsItem.longitude.toString()

        val routingUri = Uri.parse(
            "http://maps.google.com/maps?saddr=" +
            mapReference.latitude + "," + mapReference.longitude +
            "&daddr=" + latitude + "," + longitude
        )
        val routingIntent = Intent(Intent.ACTION_VIEW, routingUri)
        startActivity(routingIntent)
    }

    /**
     * Asks for the map only when none is stored yet. The callback stores it, turns off the map
     * toolbar and moves the camera to the shop at zoom 15 without animation.
     */
    private fun setupMapPosition() {
        if (getMap() == null) {
            mapFragment!!.getMapAsync(
                object : OnMapReadyCallback {
                    override fun onMapReady(googleMap: GoogleMap) {
                        setMap(googleMap)
                        getMap()?.uiSettings?.setMapToolbarEnabled(false)
                        val shop = shopsItem
                        if (shop != null) {
                            val update = CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    shop.latitude,
                                    shop.longitude
                                ), 15f
                            )
                            getMap()?.moveCamera(update)
                        }
                    }
                }
            )
        }
    }

    protected fun setMap(map: GoogleMap?) {
        this.map = map
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to the READ_CONTACTS
         * request made by this fragment.
         */
        private const val PERMISSIONS_REQUEST_CODE_READ_CONTACTS_SHOP = 40274475

        /**
         * The only way shown to hand a shop to this fragment. The item is stored as a Serializable
         * under "item", the key onViewCreated reads.
         */
        fun instance(shopsItem: ShopsItem): Fragment {
            val args = Bundle()
            args.putSerializable("item", shopsItem)

            val fragment: Fragment = ShopsDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
