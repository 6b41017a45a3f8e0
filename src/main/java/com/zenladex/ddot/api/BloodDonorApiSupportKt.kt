/*
 * Reads the uppercased error.code from an HttpException's JSON error body. A module counts as
 * disabled when that code is MODULE_DISABLED, or when a 503 body mentions "not enabled".
 */
@file:JvmName("BloodDonorApiSupportKt")

package com.zenladex.ddot.api

import com.google.gson.JsonParser

import retrofit2.HttpException

fun Throwable.bloodDonorErrorCode(): String? {
    val http = this as? HttpException ?: return null
    val body = http.response()?.errorBody()?.string().orEmpty()
    return bloodDonorErrorCodeFrom(body)
}

private fun bloodDonorErrorCodeFrom(body: String): String? {
    if (body.isBlank()) return null
    // A body that is not a JSON object, or has no error or code field, gives null.
    return runCatching {
        val errorObj = JsonParser.parseString(body).asJsonObject.getAsJsonObject("error")
        errorObj?.get("code")?.asString?.uppercase()
    }.getOrNull()
}

fun Throwable.isBloodDonorModuleDisabled(): Boolean {
    val http = this as? HttpException ?: return false
    // The error body is a one-shot stream, so it is read once here and the same text serves both
    // checks.
    val body = http.response()?.errorBody()?.string().orEmpty()
    if (bloodDonorErrorCodeFrom(body) == "MODULE_DISABLED") return true
    // Used when there is no code: a 503 whose body says "not enabled".
    return http.code() == 503 && body.contains("not enabled", ignoreCase = true)
}
