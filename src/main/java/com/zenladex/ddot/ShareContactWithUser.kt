/*
 * Shares a full profile with the registered user whose normalized phone matches the contact. The
 * contact is marked active and the error cleared first. On success its label becomes Shared and
 * the selection clears; on failure a message is shown.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.toDisplayMessage

internal suspend fun shareContactWithUser(
    contactToShare: ContactShareUi,
    activeContactId: MutableState<String?>,
    errorMessage: MutableState<String?>,
    phoneNumber: String,
    shareRepository: ShareRepository,
    pendingPermissions: MutableState<SharePermissionsUi>,
    contacts: MutableState<List<ContactShareUi>>,
    selectedContact: MutableState<ContactShareUi?>
) {
    activeContactId.value = contactToShare.id
    errorMessage.value = null
    // runCatching turns an unmatched, unregistered or id-less user, and any repository failure,
    // into a failed result instead of throwing.
    val result = runCatching {
        val matchedUser = shareRepository.matchUser(normalizePhone(phoneNumber))
        if (matchedUser == null || !matchedUser.isRegistered || matchedUser.userId.isNullOrBlank()) {
            throw IllegalStateException("This contact is not registered on D Dot yet.")
        }
        shareRepository.createFullProfileShare(
            recipientUserId = checkNotNull(matchedUser.userId) { "Missing recipient id." },
            relationship = contactToShare.name,
            permissions = pendingPermissions.value.toDto()
        )
    }
    if (result.isSuccess) {
        contacts.value = contacts.value.map { contact ->
            if (contact.id == contactToShare.id) contact.copy(actionLabel = "Shared") else contact
        }
        selectedContact.value = null
    }
    result.exceptionOrNull()?.let { error -> errorMessage.value = error.toDisplayMessage() }
    // Cleared after either outcome so the row stops showing as active.
    activeContactId.value = null
}
