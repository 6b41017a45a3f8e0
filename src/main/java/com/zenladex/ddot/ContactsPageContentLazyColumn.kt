/*
 * Renders one lazy-list row per filtered contact, highlighting the row whose id equals
 * activeContactId, then appends a bottom spacer item.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal class ContactsPageContentLazyColumn(
    private val filteredContacts: List<ContactShareUi>,
    private val activeContactId: String?,
    private val onContactAction: (ContactShareUi) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Rows are keyed by contact id, so ids must be unique within filteredContacts.
        lazyListScope.items(
            items = filteredContacts,
            key = { contact -> contact.id }
        ) { contact ->
            ContactShareRow(contact, activeContactId == contact.id, onContactAction)
        }
        lazyListScope.item(content = ContactsPageScreenSlots.bottomSpacerItem)
    }
}
