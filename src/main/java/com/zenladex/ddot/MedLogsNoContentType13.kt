/*
 * Ignores its argument and always returns null for every item.
 */
package com.zenladex.ddot

private object MedLogsNoContentType13 : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
