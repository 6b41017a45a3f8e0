/*
 * Builds a Coil request for a profile photo. The stored access token is sent as a bearer header
 * only when the URL's host matches the API host. The memory and disk caches share one key derived
 * from the parsed URL, hardware bitmaps are off, and crossfade is on.
 */
package com.zenladex.ddot

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.zenladex.ddot.api.AuthSessionStore
import com.zenladex.ddot.api.isPresignedStorageUrl

internal fun buildProfilePhotoRequest(context: Context, imageUrl: String): ImageRequest {
    // An unparsable URL leaves this null, which means no token and the raw string as the cache
    // key.
    val parsedUri = runCatching { imageUrl.toUri() }.getOrNull()
    val accessToken = if (parsedUri.isApiHost()) {
        AuthSessionStore.get(context).accessToken
    } else {
        null
    }
    val cacheKey = parsedUri.stableCacheKey(imageUrl)
    val builder = ImageRequest.Builder(context)
        .data(imageUrl)
        .memoryCacheKey(cacheKey)
        .diskCacheKey(cacheKey)
        .diskCachePolicy(CachePolicy.ENABLED)
        .networkCachePolicy(CachePolicy.ENABLED)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .allowHardware(false)
    // A missing or blank token adds no header, so the image is fetched without authorisation.
    if (!accessToken.isNullOrBlank()) {
        builder.addHeader("Authorization", "Bearer $accessToken")
    }
    return builder
        .crossfade(true)
        .build()
}

private fun Uri?.isApiHost(): Boolean {
    val host = this?.host ?: return false
    // Only the host is compared, ignoring case; the scheme, port and path are not checked.
    val apiHost = "https://api.clinic-app.example/".toUri().host ?: return false
    return host.equals(apiHost, ignoreCase = true)
}

// Builds a cache key that ignores presigned query parameters so the same image keeps one cache entry.
private fun Uri?.stableCacheKey(imageUrl: String): String {
    val uri = this ?: return imageUrl
    // Relative or scheme-less URLs fall back to the full string as the key.
    if (uri.scheme == null || uri.host == null) return imageUrl
    return buildString {
        append(uri.scheme)
        append("://")
        append(uri.authority.orEmpty())
        // The query is appended only when it is non-blank and isPresignedStorageUrl returns false
        // for it. A query that fails this check leaves scheme, authority, path and fragment as the
        // key.
        append(uri.path.orEmpty())
        uri.encodedQuery
            ?.takeIf { it.isNotBlank() && !it.isPresignedStorageUrl() }
            ?.let { append('?').append(it) }
        uri.fragment
            ?.takeIf { it.isNotBlank() }
            ?.let { append('#').append(it) }
    }
}
