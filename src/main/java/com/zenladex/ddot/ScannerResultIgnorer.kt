/*
 * String callback that ignores every code passed to it and does nothing.
 */
package com.zenladex.ddot

private object ScannerResultIgnorer : (String) -> Unit {
    override fun invoke(code: String) = Unit
}
