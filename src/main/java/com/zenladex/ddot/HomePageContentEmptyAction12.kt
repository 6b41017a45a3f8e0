/*
 * A private no-op callback object; invoking it has no effect.
 */
package com.zenladex.ddot

private object HomePageContentEmptyAction12 : () -> Unit {
    override fun invoke() {
    }
}
