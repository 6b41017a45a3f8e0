/*
 * Adapts a per-item content-type function to lookup by index in items.
 */
package com.zenladex.ddot

internal class ItemsContentType(val contentType: (item: Any?) -> Any?, val items: List<Any>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
