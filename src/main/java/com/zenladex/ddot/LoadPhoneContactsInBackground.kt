/*
 * Suspending wrapper that returns loadPhoneContacts(context) as is.
 */
package com.zenladex.ddot

import android.content.Context

internal suspend fun loadPhoneContactsInBackground(context: Context): List<ContactShareUi> {
    return loadPhoneContacts(context)
}
