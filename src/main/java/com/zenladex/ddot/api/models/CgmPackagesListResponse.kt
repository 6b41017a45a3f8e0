/*
 * Wraps the store package list that Gson decodes into items.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class CgmPackagesListResponse(
    @SerializedName("items") val items: List<CgmStorePackageCard> = emptyList()
)
