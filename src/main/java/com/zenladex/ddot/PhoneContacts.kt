package com.zenladex.ddot

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone

/** Keeps the digits and a leading "+", the form the server matches users by: "+91 98765-43210" gives "+919876543210". */
internal fun normalizePhone(phone: String): String {
    val digits = phone.filter(Char::isDigit)
    return if (phone.trim().startsWith("+")) "+$digits" else digits
}

/** The device's contacts that have a phone number, one row each (its first number), by name. */
internal fun loadPhoneContacts(context: Context): List<ContactShareUi> {
    val contacts = LinkedHashMap<String, ContactShareUi>()
    context.contentResolver.query(
        Phone.CONTENT_URI,
        arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER),
        null,
        null,
        "${Phone.DISPLAY_NAME} ASC"
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val id = cursor.getString(0) ?: continue
            val number = cursor.getString(2)?.takeIf { it.isNotBlank() } ?: continue
            val name = cursor.getString(1)?.takeIf { it.isNotBlank() } ?: number
            contacts.getOrPut(id) { ContactShareUi(id = id, name = name, subtitle = number, phoneNumber = number, actionLabel = "Share") }
        }
    }
    return contacts.values.toList()
}
