/*
 * Immutable data class holding a contact's id, name, action label, and optional subtitle and phone
 * number.
 */
package com.zenladex.ddot

data class ContactShareUi(
    val id: String,
    val name: String,
    val subtitle: String?,
    val phoneNumber: String? = null,
    val actionLabel: String
)
