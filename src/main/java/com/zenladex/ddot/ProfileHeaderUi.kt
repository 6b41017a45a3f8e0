/*
 * Holds the display fields for a profile header, with empty or null defaults.
 */
package com.zenladex.ddot

data class ProfileHeaderUi(
    val fullName: String = "",
    val genderCode: String? = null,
    val ageYears: Int? = null,
    val city: String? = null,
    val photoUrl: String? = null
)
