/*
 * Holds a donor's optional address parts, mapped by Gson from JSON keys.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorSearchLocation(
    @SerializedName("area") val area: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("pincode") val pincode: String? = null,
) {
    /**
     * Trims each part and drops null or blank ones, so (" ", "Pune", null, "411001") gives "Pune,
     * 411001".
     */
    fun getDisplayLine(): String =
        listOfNotNull(area, city, state, pincode)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(", ")
}
