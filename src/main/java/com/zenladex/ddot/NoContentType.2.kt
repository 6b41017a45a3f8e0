package com.zenladex.ddot

/**
 * Every item gets a null content type, whatever the argument.
 */
private val NoContentType: (Any?) -> Nothing? = { null }
