/*
 * No-op toggle callback that ignores the Boolean it receives.
 */
package com.zenladex.ddot

internal object ContactsPageContentOnToggle : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = Unit
}
