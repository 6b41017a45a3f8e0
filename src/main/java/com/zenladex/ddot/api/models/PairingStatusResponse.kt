/*
 * Gson-decoded pairing status reply; a key absent from the JSON leaves its field null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class PairingStatusResponse(
    @SerializedName("acknowledged") val acknowledged: Boolean? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("reported_at") val reportedAt: String? = null
)
