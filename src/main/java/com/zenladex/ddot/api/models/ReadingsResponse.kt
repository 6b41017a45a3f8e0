/*
 * One page of glucose readings; pageMeta is null when the JSON omits page_meta.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ReadingsResponse(
    @SerializedName("readings") val readings: List<GlucoseReading>,
    @SerializedName("page_meta") val pageMeta: PageMeta? = null
)
