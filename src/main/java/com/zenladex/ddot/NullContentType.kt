/*
 * Content-type function that returns null for every item it receives.
 */
package com.zenladex.ddot

private object NullContentType : Function1<Any, Void?> {
    override operator fun invoke(it: Any): Void? {
        return null
    }
}
