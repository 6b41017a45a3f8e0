/*
 * Gson model of one CGM entitlement sensor, the element type of
 * CgmEntitlementSensorsResponse.items.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only id and status are non-null; timestamps stay raw strings and canActivate may be null.
 */
data class CgmEntitlementSensor(
    @SerializedName("id") val id: String,
    @SerializedName("serial_display") val serialDisplay: String? = null,
    @SerializedName("status") val status: String,
    @SerializedName("assigned_at") val assignedAt: String? = null,
    @SerializedName("activated_at") val activatedAt: String? = null,
    @SerializedName("can_activate") val canActivate: Boolean? = null,
)
