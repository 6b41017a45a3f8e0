/*
 * Gson fills this from a reply whose "records" key holds the blood-pressure entries.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BpListResponse(
    @SerializedName("records") val records: List<BpRecord>,
)
