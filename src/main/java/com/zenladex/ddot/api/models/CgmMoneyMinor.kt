package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** Money fields for CGM package API (minor units paired with a display string). */
data class CgmMoneyMinor(
    @SerializedName("amount_minor") val amountMinor: Int,
    @SerializedName("formatted") val formatted: String,
    @SerializedName("currency") val currency: String = "INR",
    @SerializedName("tax_inclusive") val taxInclusive: Boolean? = null,
) {
    /** Whole rupees from paise (truncated). */
    val amountRupees: Int get() = amountMinor / 100
}
