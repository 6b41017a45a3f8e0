/*
 * Looks up the item at an index and returns contentType for that item.
 */
package com.zenladex.ddot

internal class ItemsContentTypeSecond(val contentType: (item: Any?) -> Any?, val items: List<Any>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
