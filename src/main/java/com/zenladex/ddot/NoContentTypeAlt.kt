/*
 * Returns null for any argument and never reads it.
 */
package com.zenladex.ddot

internal object NoContentTypeAlt : Function1<Any?, Any?> {
    override fun invoke(unused: Any?): Any? = null
}
