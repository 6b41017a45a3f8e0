/*
 * Request body that sends a list of phone numbers under the JSON key phone_numbers.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MatchUsersRequest(
    @SerializedName("phone_numbers") val phoneNumbers: List<String>
)
