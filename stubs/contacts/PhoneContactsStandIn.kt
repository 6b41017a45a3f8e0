// Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts),
// which Robolectric doesn't have: it holds the contacts the user adds and answers the phone-number
// query (CommonDataKinds.Phone.CONTENT_URI) through the ContentResolver, as the app makes it.
package com.zenladex.ddot.stubs.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.Robolectric

class PhoneContactsStandIn : ContentProvider() {
    /** One row per phone number: contact id, display name, number. */
    private val rows = mutableListOf<List<String>>()

    /** Adds a contact with its numbers, as the user would in the phone's contacts app. */
    fun add(name: String, vararg numbers: String) {
        val id = (rows.map { it[0] }.distinct().size + 1).toString()
        numbers.forEach { rows += listOf(id, name, it) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        require(uri == Phone.CONTENT_URI) { "Only phone numbers are held: $uri" }
        val columns = projection ?: COLUMNS.toTypedArray()
        val sorted = if (sortOrder?.startsWith(Phone.DISPLAY_NAME) == true) rows.sortedBy { it[1].lowercase() } else rows
        return MatrixCursor(columns).apply { sorted.forEach { row -> addRow(columns.map { row[COLUMNS.indexOf(it)] }) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private val COLUMNS = listOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)

        /** Registers a new, empty stand-in as the contacts provider of the running Robolectric app. */
        fun install(): PhoneContactsStandIn =
            Robolectric.setupContentProvider(PhoneContactsStandIn::class.java, ContactsContract.AUTHORITY)
    }
}
