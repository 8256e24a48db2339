/*
 * Keeps sender and receiver addresses as lists in files named senders.json and receivers.json, and
 * reads postal contacts from the device address book. Each public method does its work in an
 * AsyncTask and passes the outcome to the callback in onPostExecute, so callers get results
 * asynchronously on the main thread. saveAddress, deleteAddress and loadAddresses share
 * readAddresses and writeAddresses, which map an AddressType to a file through getFile.
 * loadAddresses sends the Contacts type to loadContacts instead. A save or delete reads the whole
 * list, changes it in memory and writes the whole list back.
 */
package de.dallera.app.services

import android.content.Context
import android.os.AsyncTask
import android.provider.ContactsContract
import de.dallera.app.models.Address
import de.dallera.app.models.AddressParser
import de.dallera.app.models.Utils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Collections

class AddressService(private val context: Context) {

    /**
     * Sender maps to senders.json and every other type maps to receivers.json, both inside the
     * app's internal files directory.
     */
    private fun getFile(type: AddressType): File {
        Precondition.notNull(type)
        Precondition.isTrue(type != AddressType.Contacts)
        return File(context.filesDir, if (type == AddressType.Sender) "senders.json" else "receivers.json")
    }

    @Throws(IOException::class)
    private fun writeAddresses(type: AddressType, contacts: List<Address>) {
        Precondition.notNull(contacts)
        Utils.writeObjects(getFile(type), contacts)
    }

    /**
     * Callers treat a FileNotFoundException from this method as an absent list and handle it in
     * their own way.
     */
    @Throws(IOException::class)
    private fun readAddresses(type: AddressType): MutableList<Address>
        = Utils.readObjects(getFile(type), Address::class.java) as MutableList<Address>

    /**
     * Adds the address with a fresh id unless an equal entry already exists, in which case it
     * reports true without writing. For Contacts, an entry with the same id is replaced in place
     * and written back. On an IOException the callback gets false.
     */
    fun saveAddress(addressType: AddressType, addressToSave: Address, callback: Callback<Boolean>) {
        Precondition.notNull(addressToSave)
        Precondition.notNull(callback)
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean? {
                try {
                    // A missing file starts an empty list, so the first save creates the file.
                    var list: MutableList<Address> = try {
                        readAddresses(addressType)
                    } catch (e: FileNotFoundException) {
                        ArrayList()
                    }

                    // lastId tracks the highest id seen. With stored ids 3 and 7 the new address
                    // gets 8, and with an empty list it gets 1.
                    var lastId = 0
                    for (i in list) {
                        lastId = Math.max(lastId, i.id!!)
                        // The id match is tested before equality, so for Contacts an entry with
                        // the same id is overwritten even when its other fields differ.
                        if (addressType == AddressType.Contacts && i.id == addressToSave.id) {
                            list[list.indexOf(i)] = addressToSave
                            writeAddresses(addressType, list)
                            return true
                        } else if (i == addressToSave) {
                            return true
                        }
                    }

                    // Any id already set on addressToSave is replaced here.
                    addressToSave.id = ++lastId
                    list.add(addressToSave)
                    writeAddresses(addressType, list)
                    return true

                } catch (ex: IOException) {
                    return false
                }

            }

            override fun onPostExecute(b: Boolean) {
                callback.accept(b)
            }
        }.execute()
    }

    /**
     * Removes the first stored entry whose id equals the given address's id and reports true. It
     * reports false when no entry matches, the file is missing, or reading or writing fails.
     */
    fun deleteAddress(addressType: AddressType, address: Address, callback: Callback<Boolean>) {
        Precondition.notNull(address)
        Precondition.notNull(callback)
        // The id is captured before the task starts, so the background work compares against the
        // value it had at call time.
        val id = address.id
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean {
                return try {
                    val addresses = readAddresses(addressType)
                    for (a in addresses) {
                        if (a.id == id) {
                            // The removal inside the for loop is followed at once by a write and a
                            // return, so iteration never continues over the changed list.
                            addresses.remove(a)
                            writeAddresses(addressType, addresses)
                            return true
                        }
                    }
                    false
                } catch (ignored: IOException) {
                    false
                }

            }

            override fun onPostExecute(b: Boolean) {
                callback.accept(b)
            }
        }.execute()
    }

    /**
     * Contacts come from the device address book. Other types come from their file, and any read
     * error yields an empty list.
     */
    fun loadAddresses(addressType: AddressType, callback: Callback<List<Address>>) {
        Precondition.notNull(callback)
        if (addressType == AddressType.Contacts) {
            loadContacts(callback)
            return
        }

        object : AsyncTask<Void, Void, List<Address>>() {
            override fun doInBackground(vararg params: Void): List<Address>? {
                try {
                    return readAddresses(addressType)
                } catch (e: FileNotFoundException) {
                    return emptyList()
                } catch (e: IOException) {
                    return emptyList()
                }

            }

            override fun onPostExecute(result: List<Address>) {
                callback.accept(result)
            }
        }.execute()
    }

    /**
     * Builds one Address per contact from the structured postal rows, merging several rows of the
     * same contact into one entry. It then fills in names, the first phone and the first email,
     * and sorts the result by name.
     */
    private fun loadContacts(callback: Callback<List<Address>>) {
        object : AsyncTask<Void, Void, List<Address>>() {
            override fun doInBackground(vararg params: Void): List<Address> {
                val contacts = ArrayList<Address>()
                // Each postal row carries a contact id, and several rows can share one, such as a
                // contact with a home and a work address.
                val addresses = Utils.nonNull(context.contentResolver.query(
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, null, null, null))
                while (addresses.moveToNext()) {
                    val id = addresses.getString(addresses.getColumnIndex(ContactsContract.Data.CONTACT_ID))
                    var a = Address(id = Integer.valueOf(id))
                    var existing = false
                    // A linear search finds the Address of an already-seen contact, so a later row
                    // for that contact overwrites its formatted address and, when valid, its
                    // postal code and city.
                    for (ia in contacts)
                        if (ia.id == a.id) {
                            a = ia
                            existing = true
                            break
                        }
                    a.setFormattedAddress(addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)))
                    val street = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET))
                    // Street values containing a newline are ignored. Only the first usable street
                    // is kept, because a.street must still be null.
                    if (street != null && !street.contains("\n") && a.street == null) {
                        val streetParsed = AddressParser.tryParseStreet(street)
                        // A one-element result sets only the street. Otherwise the first two
                        // elements become street and street number, and any further elements are
                        // dropped.
                        if (streetParsed.size == 1) {
                            a.street = streetParsed[0]
                        } else {
                            a.street = streetParsed[0]
                            a.streetNo = streetParsed[1]
                        }
                    }

                    val postalCode = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))
                    // Only all-digit codes are kept: "10115" passes, while "SW1A 1AA" is dropped.
                    if (postalCode != null && Regex("\\d+").matches(postalCode)) {
                        a.postalCode = postalCode
                    }

                    val city = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                    if (city != null && city.isNotEmpty() && !city.contains("\n")) {
                        a.city = city
                    }

                    val names = context.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf(
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)
                            , "mimetype = '${ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}' AND ${ContactsContract.Data.CONTACT_ID} = ?", arrayOf(id.toString())
                            , null)
                    // These start as empty strings and stay that way when there is no name row. So
                    // lastNamed is null only when a name row has neither a family name nor a
                    // display name.
                    var named: String? = ""
                    var middleNamed: String? = ""
                    var lastNamed: String? = ""
                    if (names != null) {
                        if (names.moveToNext()) {
                            named = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
                            middleNamed = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME))
                            lastNamed = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))

                            // The display name stands in for a missing family name.
                            if (lastNamed == null) {
                                lastNamed = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                            }
                        }
                        names.close()
                    }
                    // Contacts whose lastNamed ends up null are never added, so every entry in
                    // contacts has a non-null lastName.
                    if (lastNamed != null) {
                        a.lastName = lastNamed
                        a.firstName = named
                        // Given and middle names are joined with a space, so "Anna" and "Maria"
                        // give "Anna Maria". Otherwise firstName keeps the given name alone.
                        if (named != null && middleNamed != null) {
                            a.firstName = "$named $middleNamed"
                        }

                        // Only the first phone row is used, and its number is passed to
                        // AddressParser.parsePhoneNumber together with the address.
                        val phones = Utils.nonNull(context.contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                                "${ContactsContract.Data.CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                                arrayOf(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE), null))
                        if (phones.moveToNext()) {
                            val phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            if (phone != null) {
                                AddressParser.parsePhoneNumber(phone, a)
                            }
                        }
                        phones.close()

                        val emails = Utils.nonNull(context.contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                                "${ContactsContract.Data.CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                                arrayOf(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE), null))
                        // Only the first email row is used.
                        if (emails.moveToNext()) {
                            a.email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                        }

                        emails.close()
                        // A merged contact is already in the list and is updated in place, so
                        // adding it again would duplicate it.
                        if (!existing) {
                            contacts.add(a)
                        }
                    }
                }

                addresses.close()
                // Sorts case-insensitively by last name, then by first name. An entry with a null
                // first name sorts after one that has a first name, and two null first names
                // compare as equal.
                Collections.sort(contacts, object : Comparator<Address> {
                    override fun compare(a: Address, b: Address): Int {
                        if (a.lastName != null) {
                            val diff = a.lastName!!.compareTo(b.lastName!!, ignoreCase = true)
                            if (diff != 0) {
                                return diff
                            }

                            if (a.firstName != null) {
                                if (b.firstName == null) {
                                    return -1
                                } else {
                                    return a.firstName!!.compareTo(b.firstName!!, ignoreCase = true)
                                }
                            } else {
                                return if (b.firstName == null) 0 else 1
                            }

                        } else {
                            return if (b.lastName == null) 0 else 1
                        }
                    }
                })

                return contacts
            }

            override fun onPostExecute(addresses: List<Address>) {
                callback.accept(addresses)
            }
        }.execute()
    }

    enum class AddressType {
        Sender,
        Receiver,
        Contacts
    }

    // Argument checks that do nothing.
    private object Precondition {
        internal fun isTrue(cond: Boolean) {
        }

        internal fun notNull(obj: Any?) {
        }
    }
}
