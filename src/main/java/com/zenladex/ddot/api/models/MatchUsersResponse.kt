/*
 * Response body listing one MatchUserItem for each entry under the JSON key matches.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MatchUsersResponse(
    @SerializedName("matches") val matches: List<MatchUserItem>
)
