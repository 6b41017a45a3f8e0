/*
 * Function object that ignores its argument and always returns null.
 */
package com.zenladex.ddot

private object InsulinLogNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
