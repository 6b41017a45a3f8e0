/*
 * Immutable record pairing a string id with three ready-to-show text fields.
 */
package com.zenladex.ddot

data class ShareProfileUi(
    val id: String,
    val displayName: String,
    val relationship: String,
    val sinceText: String
)
