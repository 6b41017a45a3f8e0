/*
 * Key function that gives null for any item passed in.
 */
package com.zenladex.ddot

internal object NullItemKey : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
