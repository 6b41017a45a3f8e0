/*
 * A function object that gives every item a null content type, whatever the input.
 */
package com.zenladex.ddot

object ItemsDefaultContentType : (Any) -> Nothing? {
    override fun invoke(type: Any) = null
}
