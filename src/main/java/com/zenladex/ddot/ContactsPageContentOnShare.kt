/*
 * No-op share callback that ignores the contact it receives.
 */
package com.zenladex.ddot

internal object ContactsPageContentOnShare : (ContactShareUi) -> Unit {
    override fun invoke(it: ContactShareUi) = Unit
}
