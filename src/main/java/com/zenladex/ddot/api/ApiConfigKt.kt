/*
 * Reports whether a string carries presigned storage signature or credential parameters, ignoring
 * case.
 */
@file:JvmName("ApiConfigKt")

package com.zenladex.ddot.api

fun String.isPresignedStorageUrl(): Boolean =
    contains("X-Amz-Signature", ignoreCase = true) ||
        contains("X-Amz-Credential", ignoreCase = true)
