/*
 * Reply to an unpair request; unpaired defaults to null when the reply lacks it.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class UnpairDeviceResponse(
    @SerializedName("unpaired") val unpaired: Boolean? = null
)
