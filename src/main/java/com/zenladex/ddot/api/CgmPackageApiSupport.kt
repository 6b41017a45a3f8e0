/*
 * Pulls an uppercase error code out of a Retrofit HttpException's JSON error body. It uses that
 * code to choose between a fixed "package shop unavailable" message and the general display
 * message for commerce errors.
 */
package com.zenladex.ddot.api

import com.google.gson.JsonParser
import retrofit2.HttpException

fun Throwable.isCgmPackageModuleDisabled(): Boolean {
    if (cgmPackageErrorCode() == "MODULE_DISABLED") return true
    val http = this as? HttpException ?: return false
    return http.code() == 503 && cgmPackageErrorCode() == "MODULE_DISABLED"
}

/**
 * Checks "error.code" before a top-level "code", so {"error":{"code":"module_disabled"}} yields
 * "MODULE_DISABLED". A non-HTTP throwable, a blank body or a parse failure gives null.
 */
fun Throwable.cgmPackageErrorCode(): String? {
    val http = this as? HttpException ?: return null
    val body = http.response()?.errorBody()?.string().orEmpty()
    if (body.isBlank()) return null
    return runCatching {
        val root = JsonParser.parseString(body).asJsonObject
        root.getAsJsonObject("error")?.get("code")?.asString?.uppercase()
            ?: root.get("code")?.asString?.uppercase()
    }.getOrNull()
}

fun Throwable.commerceUserFacingMessage(): String =
    if (isCgmPackageModuleDisabled()) {
        "Package shop isn't available right now."
    } else {
        toDisplayMessage()
    }
