/*
 * Request body sending installation_id and token; Gson omits null fields by default.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class DeletePushTokenRequest(
    @SerializedName("installation_id")
    val installationId: String? = null,
    @SerializedName("token")
    val token: String? = null
)
