/*
 * Gson wrapper for a sensor list; a missing items key leaves an empty list.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class CgmEntitlementSensorsResponse(
    @SerializedName("items") val items: List<CgmEntitlementSensor> = emptyList(),
)
