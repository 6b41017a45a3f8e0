/*
 * Content-type function that gives every item the same null content type.
 */
package com.zenladex.ddot

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
