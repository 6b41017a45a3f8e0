/*
 * Prefixes with "suggest-", so the same name gives a different key than under "popular-".
 */
package com.zenladex.ddot

internal object SuggestKey : Function1<String, Any> {
    override fun invoke(it: String): Any = "suggest-$it"
}
