/*
 * Gson response wrapping the list of profiles under the profiles key.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class GetProfilesResponse(
    @SerializedName("profiles") val profiles: List<ProfileDto>
)
