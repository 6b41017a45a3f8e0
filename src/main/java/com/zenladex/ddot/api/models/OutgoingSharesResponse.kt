/*
 * Wraps the list of outgoing shares found under the JSON key shares.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class OutgoingSharesResponse(
    @SerializedName("shares") val shares: List<ShareDto>
)
