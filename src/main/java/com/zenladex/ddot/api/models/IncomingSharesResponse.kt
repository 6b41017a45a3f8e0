/*
 * Gson wrapper for the list of shares under the JSON key "shares".
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class IncomingSharesResponse(
    @SerializedName("shares")
    val shares: List<ShareDto>
)
