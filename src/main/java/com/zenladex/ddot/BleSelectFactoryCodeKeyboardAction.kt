package com.zenladex.ddot

import androidx.compose.foundation.text.KeyboardActionScope

// Confirms only once a complete four-character factory code has been entered.
private class BleSelectFactoryCodeKeyboardAction(
    private val factoryCode: String,
    private val onConfirm: () -> Unit
) : Function1<KeyboardActionScope, Unit> {
    /**
     * Only the code length is checked, never its characters.
     */
    override operator fun invoke(scope: KeyboardActionScope) {
        // Empty, shorter or longer input leaves the action a no-op.
        if (factoryCode.length == 4) {
            onConfirm()
        }
    }
}
