@file:JvmName("ApiSoftFailKt")

package com.zenladex.ddot.api

import android.util.Log

import java.io.IOException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * Catches API failures (I/O errors and HTTP error responses) and returns [defaultValue] instead of
 * crashing. Programming bugs (IllegalStateException, NPE, etc.) still propagate.
 */
internal suspend inline fun <T> softApiFallback(
    defaultValue: T,
    tag: String = "ApiSoftFail",
    crossinline block: suspend () -> T,
): T {
    return try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (!e.shouldSoftFailApi()) throw e
        Log.w(tag, "soft-fail ${e.javaClass.simpleName}: ${e.message}")
        defaultValue
    }
}

/**
 * Only I/O failures and non-2xx HTTP responses soft-fail; everything else propagates.
 */
fun Throwable.shouldSoftFailApi(): Boolean = when (this) {
    is IOException -> true
    is HttpException -> true
    else -> false
}
