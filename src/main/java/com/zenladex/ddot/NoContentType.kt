/*
 * Ignores its argument and returns null for every input.
 */
package com.zenladex.ddot

internal object NoContentType : Function1<Any?, Any?> {
    override fun invoke(unused: Any?): Any? = null
}
