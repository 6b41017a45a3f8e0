/*
 * A selector that ignores its argument and always returns null.
 */
package com.zenladex.ddot

private val nullContentTypeSelector: (Any?) -> Nothing? = { null }
