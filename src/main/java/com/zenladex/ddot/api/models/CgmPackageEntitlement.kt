/*
 * Models one CGM package purchase as Gson decodes it, keeping device counts and lifecycle
 * timestamps raw. Two computed properties interpret the string fields: one decides whether the
 * purchase counts as coverage now, the other maps the next-action code to user-facing text.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class CgmPackageEntitlement(
    @SerializedName("id") val id: String,
    @SerializedName("package") val packageInfo: CgmEntitlementPackageInfo,

    // Backend emits purchase lifecycle and pool activation state as separate fields.
    // Treat the pool as covered when the pool itself is ACTIVE, even if the
    // purchase status is EXHAUSTED.
    @SerializedName("status") val status: String,
    @SerializedName("allocation_status") val allocationStatus: String? = null,
    @SerializedName("coverage_status") val coverageStatus: String? = null,
    @SerializedName("devices_total") val devicesTotal: Int = 0,
    @SerializedName("devices_assigned") val devicesAssigned: Int = 0,
    @SerializedName("devices_activated") val devicesActivated: Int = 0,
    @SerializedName("devices_remaining") val devicesRemaining: Int = 0,
    @SerializedName("paid_at") val paidAt: String? = null,
    @SerializedName("coverage_started_at") val coverageStartedAt: String? = null,
    @SerializedName("coverage_expires_at") val coverageExpiresAt: String? = null,
    @SerializedName("activation_deadline_at") val activationDeadlineAt: String? = null,
    @SerializedName("first_activation_deadline_at") val firstActivationDeadlineAt: String? = null,
    @SerializedName("next_action") val nextAction: String? = null
) {
    val isActivelyCovered: Boolean
        get() {
            val purchaseStatus = status.uppercase()
            // Status checks are case-insensitive through uppercase(). These terminal statuses win
            // over everything, so a REFUNDED purchase gives false even when coverageStatus is
            // ACTIVE.
            if (purchaseStatus in setOf("CANCELLED", "REFUNDED", "SUSPENDED", "EXPIRED")) return false
            if (coverageStatus?.equals("ACTIVE", ignoreCase = true) == true) return true
            // Without an ACTIVE coverage status, only an ACTIVE or READY purchase counts; for
            // example, PENDING with a null coverageStatus gives false.
            return purchaseStatus == "ACTIVE" || purchaseStatus == "READY" ||
                (purchaseStatus == "EXHAUSTED" && coverageStatus?.equals("ACTIVE", ignoreCase = true) == true)
        }

    /**
     * Matching is case-insensitive; a null or unrecognised action code yields null, so no label is
     * shown.
     */
    val nextActionLabel: String?
        get() = when (nextAction?.uppercase()) {
            "AWAIT_SHIPMENT" -> "We're preparing your sensors"
            "ACTIVATE_SENSOR" -> "Activate a sensor"
            else -> null
        }
}
