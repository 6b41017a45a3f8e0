/*
 * A content-type function that returns null for any item it is given.
 */
package com.zenladex.ddot

internal object BmiLogsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
