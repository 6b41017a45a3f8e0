/*
 * Gson reply to a logout call; loggedOut carries the JSON logged_out flag.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class LogoutResponse(
    @SerializedName("logged_out")
    val loggedOut: Boolean
)
