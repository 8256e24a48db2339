/*
 * Keeps the parcel labels in an in-memory cache backed by a JSON file in app storage, and sends
 * them to the server for ordering, redemption lookups, deletion and e-mail sharing. Every read and
 * write starts with loadParcelLabels, which fills the cache on first use and hands it back
 * synchronously, so the cache is the state all methods share. Ordering saves the draft locally,
 * sends it through ShipmentTrackingService, copies the response's tracking ID and QR URLs onto the
 * label, and saves it again. E-mail sharing copies or downloads the QR code as PDF or PNG into
 * external app storage and hands it to a mail chooser via a FileProvider URI.
 */
package de.dallera.app.services

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import de.dallera.app.HermesApplication
import de.dallera.app.models.Address
import de.dallera.app.models.TrackingHistoryItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.CreateOrderResponse
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.shipments.Shipment
import de.dallera.app.models.parcel.DeliveryType
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.models.parcel.PaymentType
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.secureLog
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

/**
 * Manages all [ParcelLabel] persistence and server associated operations.
 */
class ParcelLabelService(private val context: Context, private val okHttpClient: OkHttpClient) {

    /**
     * Picasso instance with its own QRCodeDownloader, used only by createImageRequest to load QR
     * code images.
     */
    private val picasso: Picasso = Picasso.Builder(context)
        .downloader(QRCodeDownloader(context))
        .build()
    /**
     * Null means "not loaded yet or last write failed"; loadParcelLabels reloads from disk while
     * it is null, and the write paths reset it to null after an IOException so the next load
     * rereads the file.
     */
    private var cachedParcelLabels: MutableList<ParcelLabel>? = null

    /**
     * Recomputed on each access; the file sits in internal app storage, so it stays private to the
     * app.
     */
    private val file: File
        get() = File(context.filesDir, "parcel_labels.json")

    /**
     * A new error is built on each access: status 200 with one validation error of code -1, which
     * tells callers that the local save failed rather than the server call.
     */
    internal val savingError: RestError<HermesValidationError>
        get() {
            val validationError = HermesValidationError(-1, "Fehler beim lokalen Speichern des Paketscheins")
            return RestError(200, listOf(validationError))
        }

    /**
     * Completes the parcel label with the order response and stores it.
     *
     * @param parcelLabel The parcelLabel currently being transmitted.
     * @param response The transmission response
     * @param callback The callback for completion
     */
    private fun completeOrder(parcelLabel: ParcelLabel, response: CreateOrderResponse?, callback: ResultOrErrorCallback<ParcelLabel, RestError<HermesValidationError>>) {
        // A missing response body counts as a transmission error, and the label is left unchanged
        // and unsaved.
        response ?: run {
            callback.onError(RestError(RestError.TransportErrorType.TRANSMISSION))
            return
        }

        parcelLabel.trackingId = response.shipmentId
        parcelLabel.qrCodeUrl = response.labelUrl
        parcelLabel.qrCodePdfUrl = response.labelPdfUrl
        // The label is updated in memory before it is saved, so callers holding the same object
        // see the tracking ID even if the save below fails.
        parcelLabel.complete()

        Log.d(TAG, "parcel label successfully created:")
        secureLog(TAG, "with IDs: ${parcelLabel.id} / ${parcelLabel.trackingId}")

        // Saving goes through the full merge; because the label now has a tracking ID, it moves
        // into the tracked group and replaces its earlier draft entry.
        addOrUpdateParcelLabels(listOf(parcelLabel), object : Callback<Boolean> {

            override fun accept(b: Boolean?) {
                if (!b!!) {
                    callback.onError(savingError)
                } else {
                    callback.onResult(parcelLabel)
                }
            }
        })
    }

    /**
     * Builds the e-mail body for a parcel label.
     */
    private fun createParcelLabelEmailBody(sender: String, receiver: String, parcelName: String?, parcelPrice: String?, trackId: String?, deliveryType: DeliveryType?, paymentType: PaymentType?, nationality: String): String {
        // A PayPal payment adds a "paid" sentence and a payment line and drops the cash-payment
        // step 4. SHOP_TO_RECEIVER describes door delivery and appends the nationality text; every
        // other delivery type describes shop-to-shop handling.
        val alreadyPaid = paymentType == PaymentType.PayPal
        return "Hallo " + ",\n" +
                "im Anhang sende ich dir einen Mobilen Paketschein (QR-Code) von Kurierland, zum Versand eines " + parcelName + "s " +
                "über den Kurierland " + "PaketShop. Dieser " + (if (alreadyPaid) "ist bereits bezahlt und " else "") + " enthält die folgenden Versandinformationen:\n\n" +

                "Absender: " + sender + "\n" +
                "Empfänger: " + receiver + "\n" +
                "Paketklasse: " + parcelName + "\n" +
                "Preis: " + parcelPrice + "\n" +
                (if (alreadyPaid) "Zahlart: bereits bezahlt mit PayPal\n" else "") +
                "Versandart: " + (if (deliveryType == DeliveryType.SHOP_TO_RECEIVER) "Abgabe am PaketShop, Zustellung an der Haustür; $nationality" + "\n" else "Abgabe und Zustellung am PaketShop\n") +
                "Sendungsnummer: " + trackId + "\n" +
                "\n" +
                "Um das " + parcelName + " mit diesem Mobilen Paketschein zu versenden, geht es so weiter:\n\n" +

                "1. Suche mit der unfrankierten Sendung den nächstgelegenen Kurierland PaketShop auf.\n" +
                "2. Zeige dort diesen QR-Code mit dem Mobilen Paketschein in der Detailansicht dem PaketShop-Betreiber auf deinen Smartphone oder Tablet vor.\n" +
                "3. Der PaketShop-Betreiber scannt den QR-Code ab, druckt den Paketschein aus und klebt diesen auf deine Sendung." +
                (if (alreadyPaid) " Fertig!\n" else "\n4. Bezahle den Paketschein wie gewohnt in bar. Fertig!\n") + "\n" +

                "Den Status deiner Sendung kannst du anschließend hier online verfolgen:\n" +
                "https://tracking.kurierland.example/?TrackID=" + trackId + "\n" + "\n" +
                "Freundliche Grüße" + ",\n" +
                "Dein Kurierland Mobile-Team\n\n" +

                "__________________________________________________________________________________\n\n" +

                "Möchtest du selbst einfach unterwegs einen Mobilen Paketschein erstellen, einen Kurierland PaketShop finden oder eine Sendung verfolgen?\n" +
                "Nutze die Kurierland App für dein Smartphone oder Tablet!\n\n" +

                "Jetzt herunterladen für dein\n" +
                "Android-Gerät: https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER&referrer=utm_source%3DApp%26utm_campaign=AppEmpfMobPS_MailButton\n" +
                "iPhone/iPad: https://itunes.apple.com/app/apple-store/idAPP_ID_PLACEHOLDER?pt=PROVIDER_TOKEN_PLACEHOLDER&ct=AppEmpfMobPS_Mail-Button&mt=8"
    }

    /**
     * Builds the one-line party text used in the mail body, in the form "fullName, postalCode
     * city".
     */
    private fun createPerson(address: Address): String {
        return address.fullName +
                ", " +
                address.postalCode +
                " " +
                address.city
    }

    /**
     * Merge step of sortListByLabelID. It empties both input lists as it goes and returns them
     * merged in descending ID order. On equal IDs the head of l2 is taken first. Example: [9, 4]
     * and [7, 2] give [9, 7, 4, 2].
     */
    private fun mergeListByLabelID(l1: MutableList<ParcelLabel>, l2: MutableList<ParcelLabel>): MutableList<ParcelLabel> {
        val rt = ArrayList<ParcelLabel>()
        while (l1.isNotEmpty() && l2.isNotEmpty()) {
            if (l1[0].id > l2[0].id) {
                rt.add(l1[0])
                l1.removeAt(0)
            } else {
                rt.add(l2[0])
                l2.removeAt(0)
            }
        }
        while (l1.isNotEmpty()) {
            rt.add(l1[0])
            l1.removeAt(0)
        }
        while (l2.isNotEmpty()) {
            rt.add(l2[0])
            l2.removeAt(0)
        }
        return rt
    }

    /**
     * Calls back with true as soon as the chooser opens, not when a mail is actually sent.
     */
    private fun prepareTheEmail(subject: String, body: String, file: File, activity: Activity, callback: Callback<Boolean>) {
        var uri: Uri? = null
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; uri then stays null, and the intent below is still sent
            // without a usable attachment.
            uri = FileProvider.getUriForFile(activity, "de.dallera.app.content.fileprovider", file)
        } catch (e: IllegalArgumentException) {
            Log.e("File Selector",
                    "The selected file can't be shared: " + file)
        }

        // The message/rfc822 type limits the chooser to mail apps. The read-URI flag lets the
        // chosen app open the attached file.
        val it = Intent(Intent.ACTION_SEND)
        it.type = "message/rfc822"
        it.putExtra(Intent.EXTRA_SUBJECT, subject)
        it.putExtra(Intent.EXTRA_TEXT, body)
        it.putExtra(Intent.EXTRA_STREAM, uri)
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // start the mail client
        try {
            // ActivityNotFoundException from this call means no app can handle the intent, which
            // is reported with a toast and false.
            activity.startActivity(Intent.createChooser(it, "Sende E-Mail..."))
            callback.accept(true)
        } catch (ex: ActivityNotFoundException) {
            showText(activity, "Kein E-Mail-Programm gefunden")
            callback.accept(false)
        }

    }

    /**
     * IOException propagates to loadParcelLabels, which treats it as an empty store.
     */
    @Throws(IOException::class)
    private fun readParcelLabels(): MutableList<ParcelLabel> {
        return Utils.readObjects(file, ParcelLabel::class.java)
    }

    /**
     * Fire-and-forget server deletion of a prepared label; both outcomes are ignored. The context
     * must be the application instance for the cast to succeed, and the method returns quietly
     * when nobody is logged in.
     */
    private fun removePreparedLabelFromServerList(label: ParcelLabel) {
        val login = (context as HermesApplication).loginService.login ?: return

        val shipmentTrackingService = DI.get(ShipmentTrackingService::class.java)
        // jobNo must be set here; deleteParcelLabel calls this only for labels with
        // isPreparedServerItem set.
        shipmentTrackingService.deleteShipment(null, login, label.jobNo!!, object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
            override fun onResult(successful: Boolean?) {
                // no processing needed
            }

            override fun onError(error: RestError<HermesValidationError>) {
                // no processing needed        
            }
        })
    }

    /**
     * Every path calls back exactly once: true only when prepareTheEmail starts the chooser, false
     * after a toast on any failure.
     */
    private fun sendEmail(activity: Activity, subject: String, body: String, qrSource: String?, qrPdfSource: String?, callback: Callback<Boolean>) {
        // getExternalFilesDir returns null when shared storage is unavailable, so no attachment
        // file can be created.
        val dir = activity.getExternalFilesDir(null)
                ?: run {
                    showText(activity, "Kann QR-Code nicht an Mail-Programm übertragen")
                    callback.accept(false)
                    return
                }

        // The PDF is preferred. The local file name and the download call below both follow
        // whether a PDF URL exists, so the extension always matches the content.
        val filename = if (qrPdfSource != null) QR_CODE_PDF else QR_CODE_PNG
        val file = File(dir, filename)

        //use the pdf if there is one, else the png
        val src = qrPdfSource ?: qrSource
        //if the url is a file
        if (Uri.parse(src).scheme == "file") {
            // A file: URI is a QR code already stored on the device; it is copied into the
            // external directory so the FileProvider can share it.
            try {
                Utils.writeData(file, Utils.readData(File(Uri.parse(src).path ?: "")))
            } catch (e: IOException) {
                showText(activity, "Kann QR-Code nicht zwischenspeichern")
                callback.accept(false)
                return
            }

            prepareTheEmail(subject, body, file, activity, callback)
            //else try to download it
        } else if (src!!.contains("/label?id=")) {
            // Only server label URLs containing "/label?id=" are downloaded; the PDF or PNG getter
            // is chosen to match the file name picked above.
            val shipmentTrackingService = DI.get(ShipmentTrackingService::class.java)
            val download = if (qrPdfSource != null) shipmentTrackingService::getShipmentPDF else shipmentTrackingService::getShipmentPng
            download(activity, src, object : ResultOrErrorCallback<ByteArray?, RestError<HermesValidationError>> {
                override fun onResult(data: ByteArray?) {
                    try {
                        if (data != null) {
                            Utils.writeData(file, data)
                        } else {
                            showText(activity, "Kann QR-Code nicht laden und übertragen")
                            callback.accept(false)
                            return
                        }
                    } catch (err: IOException) {
                        showText(activity, "Kann QR-Code nicht laden und übertragen")
                        callback.accept(false)
                        return
                    }

                    prepareTheEmail(subject, body, file, activity, callback)
                }

                override fun onError(error: RestError<HermesValidationError>) {
                    showText(activity, "Kann QR-Code nicht laden und übertragen")
                    callback.accept(false)
                }
            })
        } else {
            showText(activity, "Kann QR-Code nicht laden und übertragen")
            callback.accept(false)
        }
    }

    /**
     * Recursive merge sort into descending label ID order. Lists of size 0 or 1 are returned as
     * they are. Larger lists are split into copied halves, so the caller's list is not emptied by
     * the destructive merge.
     */
    private fun sortListByLabelID(l: MutableList<ParcelLabel>): MutableList<ParcelLabel> {
        if (l.size > 1) {
            // For 5 elements, l.size / 2 = 2 puts indices 0..1 in l1 and 2..4 in l2.
            val l1 = ArrayList(l.subList(0, l.size / 2))
            val l2 = ArrayList(l.subList(l.size / 2, l.size))
            return mergeListByLabelID(sortListByLabelID(l1), sortListByLabelID(l2))
        } else {
            return l
        }
    }

    // sets the receiver's street and number from its street value
    private fun splitReceiverAddressStreetNameAndNumber(shipment: Shipment): Shipment {
        // The receiver is changed in place, so the same Shipment object comes back with its street
        // and number set.
        val receiver = shipment.receiver!!
        receiver.setStreetAndNumber(receiver.street)
        shipment.receiver = receiver
        return shipment
    }

    /**
     * Looks up the redemption date of the given parcel label in its tracking history.
     */
    internal fun updateRedemptionDate(label: ParcelLabel, callback: Callback<Boolean>): Task {
        // Redeemed labels report false without a network call and return a plain Task, so
        // updateParcelLabels still counts them down.
        if (label.isRedeemed) {
            callback.accept(false)
            return Task()
        } else {
            val trackingService = DI.get(TrackingService::class.java)
            return trackingService.getTrackingHistoryInBackground(null, label.trackingId, object : Callback<List<TrackingHistoryItem>> {
                override fun accept(list: List<TrackingHistoryItem>?) {
                    if (list == null || list.isEmpty()) {
                        callback.accept(false)
                    } else {
                        // Scans from the end of the history toward the start, so the last matching
                        // entry in list order sets the date. The label is only changed in memory;
                        // the caller has to persist it.
                        for (i in list.indices.reversed()) {
                            val item = list[i]
                            if (REDEMPTION_STATUS_IDS.contains(item.statusId)) {
                                label.redemptionDate = item.date
                                callback.accept(true)
                                return
                            }
                        }
                        callback.accept(false)
                    }
                }
            })
        }
    }

    /**
     * Writes the whole cache; with nothing loaded it writes an empty list. IOException from the
     * write is caught by the callers, which then reset the cache.
     */
    internal fun writeParcelLabels() {
        if (cachedParcelLabels == null) {
            cachedParcelLabels = ArrayList()
        }

        Utils.writeObjects(file, cachedParcelLabels!!)
    }

    /**
     * Adds all given items to the existing list of ParcelLabel objects.
     *
     * @param labelsToStore The items to store into the existing list.
     * @param callback      The callback to call after finishing with the success flag.
     */
    fun addOrUpdateParcelLabels(labelsToStore: List<ParcelLabel>, callback: Callback<Boolean>): Task {
        // Runs synchronously: loadParcelLabels hands over the cache itself as list, and this
        // method then builds a new cache from it. Incoming labels are changed in place when they
        // receive an ID.
        return loadParcelLabels(object : Callback<List<ParcelLabel>> {

            override fun accept(list: List<ParcelLabel>?) {
                list ?: run {
                    callback.accept(false)
                    return
                }

                // Each stored label goes into exactly one map, chosen by priority: tracking ID,
                // else job number, else a real ID (not -1). Labels found again among the incoming
                // ones are removed from these maps, so the later passes leave out their stale
                // copies.
                val ids = HashMap<String, ParcelLabel>()
                val jobs = HashMap<String, ParcelLabel>()
                val tracks = HashMap<String, ParcelLabel>()
                val replaces = HashMap<String, ParcelLabel>()
                val newShipships = ArrayList<ParcelLabel>()
                val nonTracked = ArrayList<ParcelLabel>()
                // Highest ID in the store, used to hand out IDs to new labels. Example: stored IDs
                // 3 and 5 give max 5, so the next new label gets 6.
                var max = -1
                for (l in list) {
                    if (l.trackingId != null) {
                        tracks[l.trackingId!!] = l
                    } else if (l.jobNo != null) {
                        jobs[l.jobNo!!] = l
                    } else if (l.id != -1) {
                        ids["" + l.id] = l
                    }
                    max = Math.max(max, l.id)
                }

                // Tracked incoming labels go to newShipships. Untracked ones either become new
                // entries in nonTracked or replace a stored label in replaces, keyed by ID.
                for (l in labelsToStore) {
                    if (l.trackingId != null) {
                        if (l.id == -1) {
                            // Brand-new tracked labels go to the front and get max+1. The other
                            // branches only drop the stored copy that matches by ID, job number or
                            // tracking ID, in that order.
                            newShipships.add(0, l)
                            max++
                            l.id = max
                        } else if (l.id != -1 && ids["" + l.id] != null) {
                            newShipships.add(l)
                            ids.remove("" + l.id)
                        } else if (l.jobNo != null && jobs[l.jobNo!!] != null) {
                            newShipships.add(l)
                            jobs.remove(l.jobNo!!)
                        } else if (tracks[l.trackingId!!] != null) {
                            newShipships.add(l)
                            tracks.remove(l.trackingId!!)
                        } else {
                            newShipships.add(l)
                        }
                    } else if (l.jobNo != null) {
                        // An untracked job number not yet stored makes a new entry. A stored job
                        // number with a real ID becomes a replacement for the stored label that
                        // has that ID.
                        if (jobs[l.jobNo!!] == null) {
                            if (l.id == -1) {
                                max++
                                l.id = max
                            }
                            nonTracked.add(l)
                        } else if (l.id != -1) {
                            replaces["" + l.id] = l
                            jobs.remove(l.jobNo!!)
                        }

                    } else if (l.id == -1) {
                        max++
                        l.id = max
                        nonTracked.add(l)
                    } else if (ids["" + l.id] == null) {
                        // A real ID not present in the ids map is kept as a new untracked entry
                        // under the same ID.
                        nonTracked.add(l)
                    } else {
                        replaces["" + l.id] = l
                        ids.remove("" + l.id)
                    }
                }

                // Tracked group: the incoming tracked labels plus the stored tracked labels that
                // nothing replaced. A null tracking ID never matches, because the map has no null
                // keys.
                val shipswithref = ArrayList<ParcelLabel>(newShipships)

                for (ll in list) {
                    if (tracks[ll.trackingId] != null) {
                        shipswithref.add(ll)
                    }
                }

                //Shipments with reference
                val shipsWithRef = sortListByCreationDate(shipswithref)

                // The tracked group comes first in the final list, ordered by creation date.
                val shipList = ArrayList(shipsWithRef)


                // Untracked group: new untracked labels, each stored label's replacement where
                // there is one, and stored untracked labels that nothing superseded.
                val nonTrackedwithref = ArrayList<ParcelLabel>(nonTracked)

                for (ll in list) {
                    val replacement = replaces["" + ll.id]
                    if (replacement != null) {
                        nonTrackedwithref.add(replacement)
                    } else {
                        if (ids["" + ll.id] != null || jobs[ll.jobNo] != null) {
                            nonTrackedwithref.add(ll)
                        }
                    }
                }

                // The untracked group follows the tracked one, in descending ID order.
                shipList.addAll(sortListByLabelID(nonTrackedwithref))

                // Duplicates are removed by ID, keeping the first occurrence. Tracked entries
                // therefore win over an untracked entry with the same ID.
                cachedParcelLabels = ArrayList()
                val ls = HashSet<Int>()
                for (asd in shipList) {
                    if (ls.add(asd.id)) {
                        cachedParcelLabels!!.add(asd)
                    }
                }
                try {
                    writeParcelLabels()
                    callback.accept(true)
                } catch (e: IOException) {
                    // The cache is dropped so the next load rereads the file instead of keeping
                    // unsaved in-memory changes.
                    cachedParcelLabels = null
                    callback.accept(false)
                }

            }
        })
    }

    /**
     * Completes and orders the given parcelLabels.
     *
     * @param parcelLabel The parcelLabel to complete and order
     * @param callback    The callback to call after completing
     */
    fun completeAndOrderParcelLabel(activity: Activity, parcelLabel: ParcelLabel, callback: ResultOrErrorCallback<ParcelLabel, RestError<HermesValidationError>>) {
        // Saves the draft first, so it gets an ID and survives a failed order. completeOrder saves
        // it again after the server responds.
        addOrUpdateParcelLabels(listOf(parcelLabel), object : Callback<Boolean> {

            override fun accept(b: Boolean?) {
                // Only an explicit false stops the order; a null flag goes on to createOrder.
                if (b == false) {
                    callback.onError(savingError)
                } else {
                    createOrder(activity, parcelLabel, object : ResultOrErrorCallback<ParcelLabel, RestError<HermesValidationError>> {

                        override fun onResult(parcelLabel: ParcelLabel?) {
                            callback.onResult(parcelLabel)
                        }

                        override fun onError(error: RestError<HermesValidationError>) {
                            callback.onError(error)
                        }
                    })
                }
            }
        })
    }

    /**
     * Without a connection, the OFFLINE policy makes Picasso serve the QR image only from its
     * cache instead of trying the network. A missing ConnectivityManager or active network counts
     * as offline.
     */
    fun createImageRequest(parcelLabel: ParcelLabel): RequestCreator {
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        val isOnline = cm?.activeNetworkInfo?.isConnectedOrConnecting ?: false
        var ic = picasso.load(parcelLabel.qrCodeUrl)

        if (!isOnline) {
            ic = ic.networkPolicy(NetworkPolicy.OFFLINE)
        }

        return ic
    }

    /**
     * Creates a real shipment from given parcelLabel object.
     *
     * @param parcelLabel The parcel label to transmit
     * @param callback    The callback to process result / error.
     */
    fun createOrder(activity: Activity, parcelLabel: ParcelLabel, callback: ResultOrErrorCallback<ParcelLabel, RestError<HermesValidationError>>) {
        // Server errors are passed straight to the caller; a successful response goes through
        // completeOrder, which also saves the label.
        val shipmentTrackingService = DI.get(ShipmentTrackingService::class.java)
        shipmentTrackingService.createOrder(activity, parcelLabel, object : ResultOrErrorCallback<CreateOrderResponse?, RestError<HermesValidationError>> {

            override fun onResult(response: CreateOrderResponse?) {
                completeOrder(parcelLabel, response, callback)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                callback.onError(error)
            }
        })
    }

    /**
     * Deletes a parcel label from persistence.
     *
     * @param parcelLabelToDelete The parcelLabel to delete
     * @param callback            The callback to call after deletion
     */
    fun deleteParcelLabel(parcelLabelToDelete: ParcelLabel, callback: Callback<Boolean>): Task {
        // Works on the cache rather than list; both are the same object, because loadParcelLabels
        // passes the cache itself.
        return loadParcelLabels(object : Callback<List<ParcelLabel>> {

            override fun accept(list: List<ParcelLabel>?) {
                // The cache can only be null here after a failed write in another callback.
                if (list == null || cachedParcelLabels == null) {
                    callback.accept(false)
                    return
                }
                // Labels match by ID only. Returning right after the removal ends the loop, so the
                // list is never iterated again after it changed.
                for (label in cachedParcelLabels!!) {
                    if (label.id == parcelLabelToDelete.id) {
                        cachedParcelLabels!!.remove(label)
                        try {
                            writeParcelLabels()
                            // The server copy is removed only after the local write succeeded; a
                            // write failure leaves the server untouched.
                            if (label.isPreparedServerItem) {
                                removePreparedLabelFromServerList(label)
                            }
                            callback.accept(true)
                        } catch (err: IOException) {
                            // Reset so the next load rereads the file, where the label may still
                            // be stored.
                            cachedParcelLabels = null
                            callback.accept(false)
                        }

                        return
                    }
                }

                callback.accept(false)
            }
        })
    }

    /**
     * Loads one parcel label item by its ID.
     *
     * @param id       The ID of the item to load
     * @param callback The callback to call upon success
     */
    fun loadParcelLabel(id: Int, callback: Callback<ParcelLabel>): Task {
        // Linear search through the sorted cache; calls back with null when no label has the ID.
        return loadParcelLabels(object : Callback<List<ParcelLabel>> {

            override fun accept(list: List<ParcelLabel>?) {
                list ?: run {
                    callback.accept(null)
                    return
                }

                for (label in list) {
                    if (label.id == id) {
                        callback.accept(label)
                        return
                    }
                }

                callback.accept(null)
            }
        })
    }

    /**
     * Loads the list of [ParcelLabel] items from local storage.
     *
     * @param callback The callback to call after finished load
     */
    fun loadParcelLabels(callback: Callback<List<ParcelLabel>>): Task {
        // Lazy load on first use; a read failure leaves labels null, so the store is treated as
        // empty.
        if (cachedParcelLabels == null) {
            var labels: MutableList<ParcelLabel>? = null
            try {
                labels = readParcelLabels()
            } catch (e: IOException) {
                // falls back to an empty list below
            }

            cachedParcelLabels = labels
        }

        if (cachedParcelLabels == null) {
            cachedParcelLabels = ArrayList()
        }

        // Sorts the shared cache in place on every call. With the reversed comparator, newer
        // creation dates come first and labels without a date come last.
        Collections.sort(cachedParcelLabels!!, Collections.reverseOrder(PARCEL_LABEL_COMPARATOR))
        callback.accept(cachedParcelLabels!!) // called synchronously on the current thread
        return Task()
    }

    /**
     * Handles the incomplete parcel label generation from partial shipments.
     *
     * @param partialShipments The shipments to process
     */
    fun processShipmentsWithoutID(partialShipments: List<Shipment>) {
        // Each partial shipment becomes an incomplete label after its receiver street is split.
        // The merge gives new ones fresh IDs or matches them against stored labels.
        val incompleteParcelLabels = ArrayList<ParcelLabel>()
        for (shipment in partialShipments) {
            incompleteParcelLabels.add(splitReceiverAddressStreetNameAndNumber(shipment).createIncompleteParcelLabel())
        }
        // the result is ignored
        addOrUpdateParcelLabels(incompleteParcelLabels, object : Callback<Boolean> {

            override fun accept(b: Boolean?) {

            }
        })
    }

    /**
     * Throws IllegalArgumentException when the label, its tracking ID or its QR URL is missing.
     * Sender address, receiver address and parcel class must also be set, because the non-null
     * assertions below would throw otherwise.
     */
    fun sendParcelLabelByEmail(activity: Activity, label: ParcelLabel?, callback: Callback<Boolean>) {

        if (label?.trackingId == null || label.qrCodeUrl == null) {
            throw IllegalArgumentException()
        }

        val subject = "Dein Mobiler Paketschein " + label.trackingId!!
        val sender = createPerson(label.senderAddress!!)
        val receiver = createPerson(label.receiverAddress!!)
        val parcelClass = label.parcelClass!!
        val parcelName = parcelClass.name
        val parcelPrice = parcelClass.formattedPrice
        val deliveryType = label.deliveryType
        val paymentType = label.paymentType
        // Only shows up in the mail for SHOP_TO_RECEIVER delivery.
        val nationality = if (label.isNationalShipment) "national" else "international"

        sendEmail(activity, subject, createParcelLabelEmailBody(sender, receiver, parcelName, parcelPrice, label.trackingId, deliveryType, paymentType, nationality),
                label.qrCodeUrl, label.qrCodePdfUrl,
                object : Callback<Boolean> {
                    override fun accept(b: Boolean?) {
                        callback.accept(b)
                    }
                })
    }

    /**
     * Updates all parcel label items asynchronously.
     *
     * @param callback The callback to call with all updated parcel labels.
     */
    fun updateParcelLabels(callback: Callback<List<ParcelLabel>>): Task {

        // Collects the load task and every tracking-history task, so the returned Task can cancel
        // them all.
        val runningTasks = ArrayList<Task>()

        fun update(labels: List<ParcelLabel>) {
            val labelsCopy = ArrayList(labels)
            // Thread-safe list and atomic counter, because the history callbacks can arrive from
            // background threads.
            val updated = Collections.synchronizedList(ArrayList<ParcelLabel>())
            // only labels with a tracking ID get an update callback
            val trackedCount = labelsCopy.count { it.trackingId != null }
            // Counts down once per tracked label. Example: 3 tracked labels start it at 3; the
            // callback that takes it to 0 does the single write and reports the result.
            val counter = AtomicInteger(trackedCount)
            // With no tracked labels no callback would ever fire, so the empty result is reported
            // at once.
            if (trackedCount == 0) {
                callback.accept(updated)
                return
            }

            for (label in labelsCopy) {
                if (label.trackingId != null) {
                    // Already redeemed labels call back synchronously with false, so they still
                    // count down without a request.
                    val task = updateRedemptionDate(label, object : Callback<Boolean> {

                        override fun accept(hasNewDate: Boolean?) {
                            if (hasNewDate!!) {
                                updated.add(label)
                            }

                            // Writes once after all lookups finish, and only if a date changed.
                            // The updated labels are the cached objects themselves, so writing the
                            // cache persists their new dates. A write failure is ignored and the
                            // updated list is still reported.
                            if (counter.decrementAndGet() == 0) {
                                if (updated.size > 0) {
                                    try {
                                        writeParcelLabels()
                                    } catch (ignored: IOException) {
                                    }

                                }
                                callback.accept(updated)
                            }
                        }
                    })
                    runningTasks.add(task)
                }
            }
        }

        // loadParcelLabels calls back synchronously, so all update tasks are already started when
        // this returns.
        val task = loadParcelLabels(object : Callback<List<ParcelLabel>> {

            override fun accept(list: List<ParcelLabel>?) {
                list ?: run {
                    callback.accept(null)
                    return
                }
                update(list)
            }
        })

        runningTasks.add(task)

        // Cancelling cancels the collected tasks and clears the list; a second cancel does
        // nothing.
        return object : Task() {
            override fun cancel() {
                for (t in runningTasks) {
                    t.cancel()
                }
                runningTasks.clear()
            }
        }
    }

    companion object {
        /**
         * File names used for the attachment copy in external app storage.
         */
        private const val QR_CODE_PDF = "qr-code.pdf"
        private const val QR_CODE_PNG = "qr-code.png"
        private val TAG = ParcelLabelService::class.java.simpleName
        /**
         * Status IDs that updateRedemptionDate treats as redemption in the tracking history.
         */
        internal val REDEMPTION_STATUS_IDS = Arrays.asList("45-1-8", "65-2-5", "65-2-3", "45-1-3", "50-1-3", "90-1-4")

        /**
         * Ascending by creation date, with a label without a date ordered before a label with one.
         * Example: null vs. a date gives -1, a date vs. null gives 1, two nulls give 0.
         */
        val PARCEL_LABEL_COMPARATOR: Comparator<ParcelLabel> = Comparator { pl1, pl2 ->
            val date1 = pl1.creationDate
            val date2 = pl2.creationDate
            when {
                date1 == null && date2 == null -> 0
                date1 != null -> if (date2 != null) date1.compareTo(date2) else 1
                else -> -1
            }
        }

        /**
         * Merge step of sortListByCreationDate; it empties both input lists. l1's head goes first
         * only when it has a creation date and isAfter holds against l2's head. Otherwise l2's
         * head goes first, so a dateless head in l1 waits.
         */
        private fun mergeListByCreationDate(l1: MutableList<ParcelLabel>, l2: MutableList<ParcelLabel>): MutableList<ParcelLabel> {
            val rt = ArrayList<ParcelLabel>()
            while (l1.isNotEmpty() && l2.isNotEmpty()) {
                if (l1[0].creationDate != null && ParcelLabelServiceKt.isAfter(l1[0].creationDate!!, l2[0].creationDate)) {
                    rt.add(l1[0])
                    l1.removeAt(0)
                } else {
                    rt.add(l2[0])
                    l2.removeAt(0)
                }
            }
            while (l1.isNotEmpty()) {
                rt.add(l1[0])
                l1.removeAt(0)
            }
            while (l2.isNotEmpty()) {
                rt.add(l2[0])
                l2.removeAt(0)
            }
            return rt
        }

        /**
         * Long toast used by every failure path of the e-mail flow.
         */
        private fun showText(activity: Activity, text: String) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }

        /**
         * Sorts the given list by shipment creation date using MergeSort algorithm.
         */
        fun sortListByCreationDate(labelList: MutableList<ParcelLabel>): MutableList<ParcelLabel> {
            // Lists of size 0 or 1 are returned as the same object; larger lists come back as a
            // new list, and the input is left intact because each half is copied.
            if (labelList.size > 1) {
                val l1 = ArrayList(labelList.subList(0, labelList.size / 2))
                val l2 = ArrayList(labelList.subList(labelList.size / 2, labelList.size))
                return mergeListByCreationDate(sortListByCreationDate(l1), sortListByCreationDate(l2))
            } else {
                return labelList
            }
        }
    }
}
