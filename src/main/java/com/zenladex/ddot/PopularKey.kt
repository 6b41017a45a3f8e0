/*
 * Builds a key by prefixing the string, so "Pune" becomes "popular-Pune".
 */
package com.zenladex.ddot

internal object PopularKey : Function1<String, Any> {
    override fun invoke(it: String): Any = "popular-$it"
}
