/*
 * Turns a failure into user-facing text: HTTP 429 and 408, then unknown-host and connect failures,
 * get fixed messages; anything else shows its own message, or a generic one if that is null or
 * blank.
 */
@file:JvmName("AuthRepositoryKt")

package com.zenladex.ddot.api

import java.net.ConnectException
import java.net.UnknownHostException

import retrofit2.HttpException

fun Throwable.toDisplayMessage(): String {
    val httpCode = (this as? HttpException)?.code()
    return when {
        httpCode == 429 ->
            "Too many requests. Please wait a moment and try again."
        httpCode == 408 ->
            "Request timed out. Please try again."
        this is UnknownHostException || this is ConnectException ->
            "No internet connection. Check your network and try again."
        else -> message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Please try again."
    }
}
