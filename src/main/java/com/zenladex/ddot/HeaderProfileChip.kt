/*
 * Immutable profile entry with id, name, relationship and optional share data.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.ShareDto

data class HeaderProfileChip(
    val id: String,
    val name: String,
    val relationship: String,
    val share: ShareDto? = null,
)
