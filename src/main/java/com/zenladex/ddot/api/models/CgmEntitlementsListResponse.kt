package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** Entitlements arrive under either `items` or `entitlements`; [all] returns whichever is present. */
data class CgmEntitlementsListResponse(
    @SerializedName("items") val items: List<CgmPackageEntitlement>? = null,
    @SerializedName("entitlements") val entitlements: List<CgmPackageEntitlement>? = null,
) {
    /**
     * items wins when both are present; if neither arrives, the result is empty.
     */
    val all: List<CgmPackageEntitlement>
        get() = items ?: entitlements ?: emptyList()
}
