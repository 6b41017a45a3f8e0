/*
 * Immutable pairing of a shared profile's id with its display name.
 */
package com.zenladex.ddot

data class HeaderSharedProfile(
    val id: String,
    val displayName: String
)
