package com.zenladex.ddot.api

/**
 * Central place to control all API base URLs.
 */
object ApiConfig {
    /** Gateway base URL shared by all services */
    // The JVM system property ddot.api.baseUrl, read once at start, points it at a backend on
    // this machine.
    val CORE_BASE_URL: String = System.getProperty("ddot.api.baseUrl") ?: "https://api.sample-clinic.example/"

    val AUTH_BASE_URL: String = CORE_BASE_URL

    val ORDER_BASE_URL: String = CORE_BASE_URL

    val CATALOG_BASE_URL: String = CORE_BASE_URL

    /**
     * Blank or null input gives null; absolute URIs come back unchanged; anything else is joined
     * to AUTH_BASE_URL with exactly one slash, so "img/a.jpg" and "/img/a.jpg" give the same
     * result.
     */
    fun fullPhotoUrl(url: String?): String? {
        val raw = url?.trim().orEmpty()
        if (raw.isBlank()) return null
        // The "http" prefix also covers "https".
        if (
            raw.startsWith("http", ignoreCase = true) ||
            raw.startsWith("content://", ignoreCase = true) ||
            raw.startsWith("file://", ignoreCase = true) ||
            raw.startsWith("android.resource://", ignoreCase = true)
        ) {
            return raw
        }

        // fallback return to base auth url + path
        val base = AUTH_BASE_URL.trimEnd('/')
        val path = if (raw.startsWith("/")) raw else "/$raw"
        return "$base$path"
    }
}
