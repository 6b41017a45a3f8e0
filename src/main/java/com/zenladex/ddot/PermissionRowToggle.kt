/*
 * Wraps a no-argument callback as a Boolean handler that runs it whatever the checked value is.
 */
package com.zenladex.ddot

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class PermissionRowToggle(
    private val onToggle: () -> kotlin.Unit,
) : (kotlin.Boolean) -> kotlin.Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") checked: kotlin.Boolean) {
        onToggle()
    }
}
