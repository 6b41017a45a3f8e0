@file:JvmName("BloodDonorApiSupportKt")

package com.zenladex.ddot.api

import com.google.gson.JsonParser

import retrofit2.HttpException

fun Throwable.bloodDonorErrorCode(): String? {
    val http = this as? HttpException ?: return null
    // The error body can be read only once, so later reads of it get nothing.
    val body = http.response()?.errorBody()?.string().orEmpty()
    if (body.isBlank()) return null
    // Malformed or non-object JSON gives null instead of throwing.
    return runCatching {
        val errorObj = JsonParser.parseString(body).asJsonObject.getAsJsonObject("error")
        // Expects {"error":{"code":…}}; uppercasing makes the match case-insensitive.
        errorObj?.get("code")?.asString?.uppercase()
    }.getOrNull()
}

fun Throwable.isBloodDonorModuleDisabled(): Boolean {
    if (bloodDonorErrorCode() == "MODULE_DISABLED") return true
    val http = this as? HttpException ?: return false
    // Used when there is no code: a 503 whose message says "not enabled".
    return http.code() == 503 && localizedMessage.orEmpty().contains("not enabled", ignoreCase = true)
}
