/*
 * Turns a list index into the key computed for that item.
 */
package com.zenladex.ddot

internal class ItemsKey(val key: (item: Any?) -> Any?, val items: List<Any>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
