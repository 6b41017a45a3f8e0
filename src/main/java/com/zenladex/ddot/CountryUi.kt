package com.zenladex.ddot

/** A country with its flag, dial code and name string resource. */
data class CountryUi(val flag: String, val dialCode: String, val nameRes: Int)
