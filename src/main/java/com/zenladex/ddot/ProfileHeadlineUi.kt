/*
 * Holds a profile headline with gender, age and a female flag, all optional.
 */
package com.zenladex.ddot

data class ProfileHeadlineUi(
    val headline: String = "",
    val gender: String? = null,
    val genderCode: String? = null,
    val ageYears: Int? = null,
    val isFemale: Boolean = false
)
