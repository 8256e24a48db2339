/*
 * Shows a dialog for choosing a sender or receiver address from two tabs and returns the chosen
 * address through setResult and finish. One tab lists the recently used addresses of that type,
 * showing at most five. The other lists addresses taken from the device contacts. onViewCreated
 * reads the address type from the arguments and wires the views, the search field, the tabs and
 * the undo bar. onActivityCreated then loads the recent list, and the contacts load only when
 * their tab is selected and READ_CONTACTS is granted. Permission results are routed by request
 * code, either to loading contacts or to saving tempAddress as a contact; the search text filters
 * both lists.
 */
package de.dallera.app.fragments.parcellabel.steps.substeps

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import de.dallera.app.R
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.models.Address
import de.dallera.app.models.Utils
import de.dallera.app.services.AddressService
import de.dallera.app.services.AddressService.AddressType
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.PermissionService
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.ClearableEditText
import de.dallera.app.widgets.SwipeDismissListViewTouchListener
import de.dallera.app.widgets.UndoBarController
import java.util.Locale

/**
 * Implements UndoBarController.UndoListener, so the undo bar created in onViewCreated calls onUndo
 * to restore addresses removed by swiping.
 */
class AddressBookFragment : ResultDialogFragment(), UndoBarController.UndoListener<Address?> {
    /**
     * The list and empty-hint views are looked up in onViewCreated and stay null before that;
     * later code dereferences them with !!.
     */
    private var last5ListView: ListView? = null
    private var fromContactsListView: ListView? = null
    private var last5EmptyView: View? = null
    private var fromContactsEmptyView: View? = null
    /**
     * Holds the address whose add-contact button was tapped, so that it survives a permission
     * request and can still be saved in onRequestPermissionsResult or on retry.
     */
    private var tempAddress: Address? = null

    /**
     * Callback für das Hinzufügen einer Kontaktadresse (vom Hinzufügen-Button)
     */
    private val onContactClickListener: OnContactClickListener
        get() = object : OnContactClickListener {
            // The getter builds a new listener on every access. Each listener stores the address
            // first, because the permission check may finish asynchronously and then reads
            // tempAddress.
            override fun onAddContact(address: Address) {
                tempAddress = address
                checkPermissionAndSaveContacts()
            }
        }

    /**
     * In the fragment lifecycle this runs after onViewCreated, so addressType and last5ListView
     * are already set when loadLast5Addresses dereferences them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadLast5Addresses()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_choose_address, container, false)
    }

    /**
     * Set from the "type" argument in onViewCreated and used with !! when loading, deleting and
     * re-saving addresses.
     */
    private var addressType: AddressType? = null
    /**
     * Remembers which request failed, so the retry action repeats the same check instead of always
     * asking for read access.
     */
    private var deniedRequestCode = 0
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Only the first grant result is checked, because each request asks for the single
        // READ_CONTACTS permission. A denial or empty grant results for either code, and any other
        // request code, fall through to the denied dialog.
        if (requestCode == PERMISSIONS_REQUEST_CODE_READ_CONTACTS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Benutzer hat die Berechtigung für Lesezugriff gegeben
            loadAddresses()
        } else if (requestCode == PERMISSIONS_REQUEST_CODE_SAVE_CONTACTS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Does nothing if tempAddress is null, because addContact returns early on null.
            addContact(tempAddress)
        } else {
            // Benutzer hat die Berechtigung für Lesezugriff nicht gegeben
            deniedRequestCode = requestCode
            showPermissionDeniedDialog()
        }
    }

    /**
     * Gives up on contacts after a denial: it hides the contacts spinner and shows the "no
     * contacts" hint, so the tab does not keep spinning.
     */
    private fun deniedPermissionRequestListener(): DialogInterface.OnClickListener {
        return object : DialogInterface.OnClickListener{ override fun onClick(dialog: DialogInterface, which:  Int){
            val spinner = requireView().findViewById<ProgressBar>(R.id.fromContactsSpinner)
            spinner.visibility = View.GONE
            showEmptyContactsView(true) }
        }
    }

    /**
     * Retries the check that failed according to deniedRequestCode; the save path reuses the
     * address still held in tempAddress.
     */
    private fun retryPermissionRequestListener(): DialogInterface.OnClickListener {
        return object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (deniedRequestCode == PERMISSIONS_REQUEST_CODE_SAVE_CONTACTS) {
                    checkPermissionAndSaveContacts()
                } else {
                    checkPermissionAndReadContacts()
                }
            }
        }
    }

    /**
     * Contacts are not cached, so every switch to the contacts tab checks the permission again and
     * reloads. The keyboard is hidden on every tab switch, whichever tab is selected.
     */
    private fun getTabChangeListener(search: EditText): TabHost.OnTabChangeListener {
        return object: TabHost.OnTabChangeListener {
            override fun onTabChanged(tabId: String?) {
                Utils.nonNull(activity)
                // Lese Kontaktdaten nach und nach aus, erst wenn man Tab 2 aufruft
                if (tabId == contactTabID) {
                    checkPermissionAndReadContacts()
                }
                // Tastatur verbergen, wenn Tab gewechselt wird
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                if (imm != null) {
                    imm.hideSoftInputFromWindow(search.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
    }

    /**
     * If READ_CONTACTS is missing, the request is made through PermissionService with this
     * fragment and PERMISSIONS_REQUEST_CODE_READ_CONTACTS, and the matching branch of
     * onRequestPermissionsResult continues the flow. If it is already granted, contacts load
     * immediately.
     */
    private fun checkPermissionAndReadContacts() {
        Utils.nonNull(activity)
        val activity = activity!!
        // Hier wird geprüft, ob der Benutzer uns Zugriff auf seine Kontaktdaten gegeben hat
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Benutzer hat die erforderliche Berechtigung nicht gegeben, daher fragen wir ihn danach
            val permissionProvider =
                DI.get(PermissionService::class.java)
            permissionProvider.requestPermission(
                activity,
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_CODE_READ_CONTACTS,
                this
            )
        } else {
            loadContactAddresses()
        }
    }

    /**
     * Checks read access rather than write access. isSavedContact queries the contacts provider,
     * while the contact itself is inserted by the system contacts screen through ACTION_INSERT.
     * The distinct request code lets onRequestPermissionsResult resume with addContact.
     */
    private fun checkPermissionAndSaveContacts() {
        Utils.nonNull(activity)
        val activity = activity!!
        // Hier wird geprüft, ob der Benutzer uns Zugriff auf seine Kontaktdaten gegeben hat
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Benutzer hat die erforderliche Berechtigung nicht gegeben, daher fragen wir ihn danach
            val permissionProvider = DI.get(PermissionService::class.java)
            permissionProvider.requestPermission(
                activity,
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_CODE_SAVE_CONTACTS,
                this
            )
        } else {
            // Bereits gewährt, daher speichern wir den Kontakt gleich
            addContact(tempAddress)
        }
    }

    /**
     * The denied listener is passed as the plain action, and the retry listener is paired with the
     * allow button text.
     */
    private fun showPermissionDeniedDialog() {
        InfoDialog.showActionDialog(
            context, this@AddressBookFragment.getString(R.string.title_hint),
            this@AddressBookFragment.getString(R.string.permission_addresses_denied),
            deniedPermissionRequestListener(), this@AddressBookFragment.getString(R.string.button_allow), retryPermissionRequestListener()
        )
    }

    /**
     * The result arrives through a callback. It is dropped when the fragment no longer has an
     * activity, so a late answer does not touch a detached fragment.
     */
    private fun loadContactAddresses() {
        Utils.nonNull(activity)
        DI.get(AddressService::class.java).loadAddresses(
            AddressType.Contacts, object : Callback<List<Address>> {
                override fun accept(addresses: List<Address>?) {
                    if (activity != null) {
                        setContactAddresses(addresses)
                    }
                }
            })
    }

    /**
     * Loads addresses of the sender or receiver type chosen in onViewCreated. filterNotNull builds
     * a new ArrayList, so setAddresses receives a mutable list that the adapter can remove from
     * and insert into; a null result becomes an empty list there.
     */
    private fun loadLast5Addresses() {
        Utils.nonNull(activity)
        val addressService = DI.get(AddressService::class.java)
        addressService.loadAddresses(addressType!!, object : Callback<List<Address>> {
            override fun accept(addresses: List<Address>?) {
                setAddresses(addresses?.filterNotNull())
            }
        })
    }

    /**
     * Used after read permission is granted; it reloads the recent list as well as the contacts.
     */
    private fun loadAddresses() {
        loadLast5Addresses()
        loadContactAddresses()
    }

    private fun setAddresses(_addresses: List<Address>?) {
        // A null or non-mutable input becomes an empty list, which makes the "no addresses" hint
        // appear.
        val addresses: MutableList<Address> = _addresses as? MutableList<Address> ?: ArrayList()
        // The callback can arrive after the view is gone, so nothing is bound in that case.
        if (view != null && activity != null) {
            val spinner = requireView().findViewById<ProgressBar>(R.id.last5Spinner)
            spinner.visibility = View.GONE
            showEmptyLast5View(addresses.isEmpty())
            // Each load replaces the adapter, and with it any earlier filter result and
            // originalValues backup.
            val last5Adapter = AddressAdapter(activity!!, addresses, false)
            // Only the recent list gets the add-contact listener; the contacts adapter hides that
            // button.
            last5Adapter.setOnContactClickListener(onContactClickListener)
            last5ListView!!.adapter = last5Adapter
            last5ListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    // getItemAtPosition reads from the adapter's current, possibly filtered list,
                    // so the position matches the row the user tapped.
                    val address =
                        last5ListView!!.getItemAtPosition(position) as Address
                    // Returns the tapped address with REQUEST_CODE before finish closes the
                    // dialog.
                    setResult(
                        REQUEST_CODE, createResultIntent(address)
                    )
                    finish()
                }
            }
            // Swipe-to-delete
            val listener = SwipeDismissListViewTouchListener(
                last5ListView!!, last5SwipeDismissTouchListener
            )
            // Only the recent list supports swipe-to-delete; the contacts list gets no such
            // listener.
            last5ListView!!.setOnTouchListener(listener)
            // The scroll listener comes from the same swipe listener instance, so both share its
            // state.
            last5ListView!!.setOnScrollListener(listener.makeScrollListener())
        }
    }

    /**
     * The getter returns a new callback object on each access.
     */
    private val last5SwipeDismissTouchListener: SwipeDismissListViewTouchListener.DismissCallbacks
        get() = object : SwipeDismissListViewTouchListener.DismissCallbacks {
            // Every row of the recent list may be swiped away.
            override fun canDismiss(position: Int): Boolean {
                return true
            }

            // Positions arrive in descending order. Each row is read by position before any lower
            // row is removed, so earlier removals do not shift it; for [3, 1], removing row 3
            // leaves row 1 in place. The removed addresses and their positions are then handed to
            // the undo bar for onUndo.
            override fun onDismiss(listView: ListView, reverseSortedPositions: IntArray) {
                Utils.nonNull(activity)
                val adapter = listView.adapter as AddressAdapter
                // positions and deletedAddresses are parallel arrays: index i in both describes
                // the same swiped row, which onUndo relies on.
                val positions = IntArray(reverseSortedPositions.size)
                val deletedAddresses = arrayOfNulls<Address>(reverseSortedPositions.size)
                for (i in reverseSortedPositions.indices) {
                    val position = reverseSortedPositions[i]
                    val address = adapter.getItem(position) as Address
                    deletedAddresses[i] = address
                    positions[i] = position
                    // Lösche Adresse für diesen Adresstyp
                    DI.get(AddressService::class.java).deleteAddress(
                        addressType!!,
                        address,
                        object : Callback<Boolean> {
                            override fun accept(b: Boolean?) {
                                // Deletion is asynchronous. A false result only shows an error
                                // dialog, and the row has already been taken out of the list by
                                // then.
                                if (!b!!) {
                                    val builder =
                                        AlertDialog.Builder(activity!!)
                                    builder.setMessage("Adresse konnte nicht gelöscht werden. Dies darf nicht passieren.")
                                    builder.setPositiveButton(R.string.button_ok, null)
                                    builder.show()
                                }
                            }
                        })
                    // Removes the address from the shown list and, once a filter has run, from the
                    // full backup too, so clearing the search does not bring it back.
                    adapter.remove(address)
                }
                // Zeige Undo-Möglichkeit
                undoBarController!!.showUndoBar(
                    "Gelöscht", UndoBarController.UndoData(deletedAddresses, positions)
                )
            }
        }

    /**
     * Unlike the recent list, this takes the list as given, without dropping null entries.
     */
    private fun setContactAddresses(_addresses: List<Address?>?) {
        Utils.nonNull(activity)
        @Suppress("UNCHECKED_CAST")
        val addresses: MutableList<Address> = _addresses as? MutableList<Address> ?: ArrayList()
        // Sicherheitsprüfung
        if (view == null || requireView().findViewById<View?>(R.id.fromContactsSpinner) == null) {
            // Stops when the view is gone or the layout has no contacts spinner, for example when
            // the load finishes after the view was destroyed.
            return
        }
        val spinner = requireView().findViewById<ProgressBar>(R.id.fromContactsSpinner)
        spinner.visibility = View.GONE
        showEmptyContactsView(addresses.isEmpty())
        // fromContacts is true, so this adapter shows every row and hides the add-contact button.
        fromContactsListView!!.adapter = AddressAdapter(activity!!, addresses, true)
        fromContactsListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                // Uses the same result path as the recent list, reading from the current, possibly
                // filtered adapter list.
                val address =
                    fromContactsListView!!.getItemAtPosition(position) as Address
                setResult(REQUEST_CODE, createResultIntent(address))
                finish()
            }
        }
    }

    /**
     * Blendet entweder ListView ODER den "Keine Kontakte"-Hinweis ein
     */
    private fun showEmptyContactsView(showEmptyView: Boolean) {
        // INVISIBLE rather than GONE keeps the space of both views in the layout while one of them
        // is hidden.
        fromContactsEmptyView!!.visibility = if (showEmptyView) View.VISIBLE else View.INVISIBLE
        fromContactsListView!!.visibility = if (showEmptyView) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Same swap as showEmptyContactsView, for the recent-addresses tab.
     */
    private fun showEmptyLast5View(show: Boolean) {
        last5EmptyView!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
        last5ListView!!.visibility = if (show) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Looks for any Data row whose DISPLAY_NAME equals firstAndLastName exactly, using the SQL =
     * operator. Any match counts as already saved. firstAndLastName must not be null because of
     * !!. The cursor is closed before returning.
     */
    private fun isSavedContact(address: Address): Boolean {
        Utils.nonNull(activity)
        val cr = activity!!.contentResolver
        val cur = cr.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data._ID) /* projection */,
            ContactsContract.Data.DISPLAY_NAME + "=?" /* selection */,
            arrayOf(address.firstAndLastName!!) /* selectionArgs */,
            null /* sortOrder */
        )
        var exists = false
        if (cur != null && cur.count > 0) {
            exists = true
        }
        if (cur != null)
            cur.close()
        return exists
    }

    /**
     * Null does nothing. A name already found in contacts only triggers a notice. Otherwise the
     * system insert screen opens prefilled, and the user confirms the save there.
     */
    private fun addContact(address: Address?) {
        if (address == null)
            return
        if (isSavedContact(address)) {
            // Benutzer benachrichtigen
            InfoDialog.showAlertDialog(activity, null /* Kein Titel */, getString(R.string.contact_book_already_saved))
        } else {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
            intent.putExtra(ContactsContract.Intents.Insert.NAME, address.fullName)
            // The postal address is passed as two lines: street first, then postal code and city.
            intent.putExtra(
                ContactsContract.Intents.Insert.POSTAL,
                address.fullStreet + "\n" + address.postalCodeAndCity
            )
            intent.putExtra(
                ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK
            )
            // The email and its work type are added only when an email exists.
            if (address.email != null) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address.email)
                .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
            // The area code and number are joined with no separator, for example "030" + "123456"
            // gives "030123456". The area code must be non-null whenever a number is set.
            if (address.phoneNumber != null) intent.putExtra(
                ContactsContract.Intents.Insert.PHONE, address.phoneAreaCode!! + address.phoneNumber!!
            ).putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
            startActivity(intent)
        }
    }

    /**
     * Backs both lists. fromContacts decides whether the row count is capped at five and whether
     * the add-contact button is shown.
     */
    private class AddressAdapter(
        context: Context,
        addresses: MutableList<Address>,
        fromContacts: Boolean
    ) : BaseAdapter(), Filterable {
        private val context: Context

        /**
         * The list currently shown. After the first filter run it is replaced by the filter's
         * result list, while originalValues keeps the full data.
         */
        private var addresses: MutableList<Address>?

        /**
         * Zeigt, ob diese Adaterinstanz dazugehörig ist, dass
         * Kontakte dargestellt werden (TRUE) oder "letze 5"
         */
        private val fromContacts: Boolean

        private var addressFilter: AddressFilter? = null
        /**
         * Guards the copies of originalValues and addresses. performFiltering runs on a background
         * thread, while insert and remove run on the UI thread.
         */
        private val mLock = Any()

        private var onContactClickListener: OnContactClickListener? = null

        /**
         * Member to store a backup of the complete data
         */
        private var originalValues: ArrayList<Address>? = null

        /**
         * Example: with 8 recent addresses this returns 5, and with 3 it returns 3. The contacts
         * list always shows every entry.
         */
        override fun getCount(): Int {
            // Wenn es mehr als 5 sind, zeige nur die 5
            return if (fromContacts) {
                addresses!!.size
            } else {
                if (addresses!!.size >= 5) {
                    5
                } else addresses!!.size
            }
        }

        /**
         * Every call returns the same filter. Filter state lives in the adapter fields, not in the
         * filter.
         */
        override fun getFilter(): AddressFilter {
            // Created lazily on first use and then reused.
            if (addressFilter == null) addressFilter = AddressFilter()
            return addressFilter!!
        }

        inner class AddressFilter : Filter() {
            /**
             * On its first run it snapshots the full list into originalValues, and every later run
             * filters that snapshot, so clearing the text restores all rows. Matching is a
             * case-insensitive substring test using the German locale: "MÜ" becomes "mü" and
             * matches "Max Müller".
             */
            override fun performFiltering(prefix: CharSequence?): FilterResults {
                val results = FilterResults()

                if (originalValues == null) {
                    synchronized(mLock) {
                        originalValues = ArrayList(addresses!!)
                    }
                }
                // Empty or null text returns a copy of the full list.
                if (prefix.isNullOrEmpty()) {
                    val list: ArrayList<Address>
                    synchronized(mLock) {
                        list = ArrayList(originalValues!!)
                    }
                    results.values = list
                    results.count = list.size
                } else {
                    val prefixString = prefix.toString().toLowerCase(Locale.GERMANY)
                    val values: ArrayList<Address>
                    synchronized(mLock) {
                        values = ArrayList(originalValues!!)
                    }

                    val newValues = ArrayList<Address>()

                    for (address in values) {
                        // Addresses without a fullName never match.
                        val match = address.fullName?.toLowerCase(Locale.GERMANY)?.contains(prefixString)
                            ?: false
                        if (match) {
                            newValues.add(address)
                        }
                    }


                    results.values = newValues
                    results.count = newValues.size
                }
                return results
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(
                constraint: CharSequence, results: FilterResults
            ) {
                // Once a filter has run, the shown list is a filtered copy and originalValues
                // holds the full data, so insert() and remove() change both originalValues and
                // this list.
                addresses = results.values as MutableList<Address>
                // Publishing runs on the UI thread. An empty result invalidates the list, while a
                // non-empty one refreshes it.
                if (results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }

        private fun getOnAddContactsClickListener(address: Address): View.OnClickListener {
            return object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (onContactClickListener != null) {
                        onContactClickListener!!.onAddContact(address)
                    }
                }
            }
        }

        /**
         * Reads from the current list. For the recent list, positions past four are never
         * requested because getCount caps the rows at five.
         */
        override fun getItem(position: Int): Any {
            return addresses!![position]
        }

        /**
         * The id is simply the row position, so it changes when rows move.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        fun setOnContactClickListener(onContactClickListener: OnContactClickListener) {
            this.onContactClickListener = onContactClickListener
        }

        /**
         * Fügt die Adresse in die Adapterliste ein (für Undo)
         */
        fun insert(`object`: Address, position: Int) {
            // With a backup present, the address is placed in originalValues right after the item
            // shown before the target position, or at the front for position 0. Example: shown [A,
            // C], backup [A, B, C], inserting X at 1 finds A at 0, giving backup [A, X, B, C] and
            // shown [A, X, C].
            synchronized(mLock) {
                if (originalValues != null) {
                    val index = if (position > 0) originalValues!!.indexOf(addresses!![position - 1]) + 1 else 0
                    originalValues!!.add(index, `object`)
                    addresses!!.add(position, `object`)
                } else {
                    addresses!!.add(position, `object`)
                }
            }
            this.notifyDataSetChanged()
        }

        /**
         * Löscht die Adresse aus der Adapterliste
         */
        fun remove(`object`: Address) {
            // Removes the first equal element from both lists, so it depends on how Address
            // defines equality.
            synchronized(mLock) {
                if (originalValues != null) {
                    originalValues!!.remove(`object`)
                    addresses!!.remove(`object`)
                } else {
                    addresses!!.remove(`object`)
                }
            }
            this.notifyDataSetChanged()
        }

        /**
         * Reuses convertView when the ListView provides one. The street line joins the trimmed
         * street and house number with a space.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertViewLocal = convertView
            if (convertViewLocal == null) {
                convertViewLocal = LayoutInflater.from(context).inflate(R.layout.row_address, parent, false)
            }
            val address =
                getItem(position) as Address
            var textView = convertViewLocal!!.findViewById<View>(R.id.name) as TextView
            textView.text = address.fullName
            textView = convertViewLocal.findViewById<View>(R.id.street) as TextView
            textView.text = Utils.trimToNonNull(address.street) + " " + Utils.trimToNonNull(
                address.streetNo
            )
            textView = convertViewLocal.findViewById<View>(R.id.postalCodeAndCity) as TextView
            textView.text = address.postalCodeAndCity

            // Wenn es sich um Kontakte handelt, Button ausblenden
            if (fromContacts) {
                // Each adapter serves only its own ListView, so recycled rows never cross lists
                // and the hidden button never needs to be made visible again. The else branch
                // replaces any listener left on a recycled row.
                val addButton = convertViewLocal.findViewById<View>(R.id.addContactButton) as ImageButton
                addButton.visibility = View.GONE
            } else {
                val addButton = convertViewLocal.findViewById<View>(R.id.addContactButton) as ImageButton
                addButton.setOnClickListener(getOnAddContactsClickListener(address))
            }
            return convertViewLocal
        }

        /**
         * Der Context wird gespeichert, damit die Views dieses Adapters damit erzeugt werden
         */
        init {
            this.context = context
            this.addresses = addresses
            this.fromContacts = fromContacts
        }
    }

    /**
     * Implemented by onContactClickListener and called from a row's add-contact button in the
     * recent list.
     */
    private interface OnContactClickListener {
        fun onAddContact(address: Address)
    }

    companion object {
        /**
         * The tab tags. The tab change listener compares against contactTabID to decide when
         * contacts are loaded.
         */
        private const val contactTabID = "2"

        /**
         * Identifier für letzte 5 Adressen
         */
        private const val last5TabID = "1"
        /**
         * Used both as the target-fragment request code in instance() and as the code passed to
         * setResult.
         */
        const val REQUEST_CODE = 47

        // Keys für ein Bundle
        private const val INTENT_EXTRA_KEY_ADDRESS = "address"
        /**
         * The two permission codes differ, so onRequestPermissionsResult can tell whether to
         * continue by loading contacts or by saving one.
         */
        private const val PERMISSIONS_REQUEST_CODE_READ_CONTACTS = 100499355
        private const val PERMISSIONS_REQUEST_CODE_SAVE_CONTACTS = 100499356
        /**
         * Puts the parcelable address, its id and a type extra. The type is AddressType.Contacts
         * for both lists.
         */
        private fun createResultIntent(address: Address): Intent {
            return Intent().putExtra(INTENT_EXTRA_KEY_ADDRESS, address).putExtra(
                "addressId", address.id
            ).putExtra("type", AddressType.Contacts)
        }

        /**
         * Liest den AddressBook Intent
         */
        fun getAddress(intent: Intent): Address {
            // Reads the "address" extra written by createResultIntent. An intent without extras
            // throws because of !!.
            return Utils.nonNull(intent.extras!!.getParcelable<Address>(INTENT_EXTRA_KEY_ADDRESS)) as Address
        }

        /**
         * Stores the caller's Type under "type", which onViewCreated maps to an AddressType, and
         * sets the target fragment with REQUEST_CODE.
         */
        fun instance(type: Type, targetFragment: Fragment): AddressBookFragment {
            val addressBookFragment = AddressBookFragment()
            val bundle = Bundle()
            bundle.putSerializable("type", type)
            addressBookFragment.arguments = bundle
            addressBookFragment.setTargetFragment(targetFragment, REQUEST_CODE)
            return addressBookFragment
        }
    }

    /**
     * Created in onViewCreated inside the recent-list container; saving and restoring instance
     * state depend on it.
     */
    private var undoBarController: UndoBarController<Address?>? = null
    /**
     * Walks the entries from last to first, which is ascending original position because the swipe
     * positions were stored in descending order. Removed rows [B at 1, D at 3] from [A, B, C, D]
     * come back by inserting B at 1 and then D at 3, provided the save callbacks arrive in call
     * order.
     */
    override fun onUndo(token: UndoBarController.UndoData<Address?>) {
        // Without a view there is no list to insert into.
        if (view == null) return
        val addresses = token.data
        val itemPositions = token.itemPositions
        val adapter = last5ListView!!.adapter as AddressAdapter
        if (addresses != null && itemPositions != null) {
            var i = addresses.size - 1
            while (i >= 0) {
                // Speichere erneut und füge wieder in die Adapterliste ein
                val address = addresses[i]
                val indexInList = itemPositions[i]
                // Setze Id zurück
                address!!.id = 0
                DI.get(AddressService::class.java).saveAddress(
                    addressType!!,
                    address,
                    object : Callback<Boolean> {
                        override fun accept(b: Boolean?) {
                            // The row is reinserted whatever Boolean the save reports.
                            adapter.insert(address, indexInList)
                        }
                    })
                i--
            }
        }
    }

    /**
     * Any argument other than Type.Sender, including a missing one, selects the receiver
     * addresses.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addressType = if (Utils.nonNull<Bundle>(arguments)!!.getSerializable("type") === Type.Sender) {
            AddressType.Sender
        } else {
            AddressType.Receiver
        }
        hideTitle()
        last5ListView = requireView().findViewById<View>(R.id.last5) as ListView
        fromContactsListView = requireView().findViewById<View>(R.id.fromContacts) as ListView
        last5EmptyView = requireView().findViewById<View>(R.id.last5Empty) as TextView
        fromContactsEmptyView = requireView().findViewById<View>(R.id.fromContactsEmpty) as TextView

        // Setze etwas anders Hinweis, wenn es sich um Absenderadressen handelt
        val search = requireView().findViewById<ClearableEditText>(R.id.search)
        // The hint differs for sender and receiver lists.
        search.hint = if (addressType === AddressType.Sender) "Absenderliste filtern" else "Empfängerliste filtern"

        // Wenn sich der Text im Suchfeld ändert, ändere auch die Listadapter-Daten
        search.addTextChangedListener(getSearchTextChangeListener(search))
        // Wenn Suchfeld verlassen wird, schließe Tastatur
        search.setOnEditorActionListener(getSearchEditorActionListener())
        // A TabHost taken from a layout needs setup() before tabs can be added.
        val host = requireView().findViewById<View>(android.R.id.tabhost) as TabHost
        host.setup()

        // Tab für die letzen 5 Einträge
        var spec = host.newTabSpec(last5TabID)
        spec.setIndicator("Die letzten 5")
        spec.setContent(R.id.last5Container)
        host.addTab(spec)

        // Tab um aus Kontakten zu suchen
        spec = host.newTabSpec(contactTabID)
        spec.setIndicator("Aus Kontakten")
        spec.setContent(R.id.fromContactsContainer)
        host.addTab(spec)

        // Lese Kontaktdaten nach und nach aus, erst wenn man Tab 2 aufruft
        host.setOnTabChangedListener(getTabChangeListener(search))

        // change color of a text
        val tabs = host.findViewById<View>(android.R.id.tabhost) as TabHost
        // findViewById on host returns host itself, because it carries the tabhost id.
        val tabWidget = tabs.tabWidget
        for (i in 0 until tabWidget.childCount) {
            if (context != null) {
                val tv = host.tabWidget.getChildAt(i).findViewById<View>(android.R.id.title) as TextView
                tv.setTextColor(ContextCompat.getColor(context!!, R.color.primary))
            }
        }
        // The undo bar lives in the recent-list container, with this fragment receiving onUndo.
        undoBarController = UndoBarController(
            requireView().findViewById<FrameLayout>(R.id.last5Container), this
        )
    }

    /**
     * Each text change filters both adapters with the current text. The filtering runs
     * asynchronously, and a list with no adapter yet is skipped by the safe calls.
     */
    private fun getSearchTextChangeListener(search: EditText): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (last5ListView!!.adapter as? AddressAdapter)?.filter?.filter(search.text)
                (fromContactsListView!!.adapter as? AddressAdapter)?.filter?.filter(search.text)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
    }

    /**
     * Every editor action only hides the keyboard and returns true, so the action counts as
     * handled.
     */
    private fun getSearchEditorActionListener(): TextView.OnEditorActionListener {
        return object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                Utils.nonNull(activity)
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
                return true
            }
        }
    }

    /**
     * onViewStateRestored runs after onViewCreated, so the undo bar exists when its state is
     * restored.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        undoBarController!!.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Stores the undo bar's pending data in the same bundle as the fragment state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        undoBarController!!.onSaveInstanceState(outState)
    }

    /**
     * The caller-facing choice, which onViewCreated maps to AddressType.Sender or
     * AddressType.Receiver.
     */
    enum class Type {
        Sender, Receiver
    }
}
