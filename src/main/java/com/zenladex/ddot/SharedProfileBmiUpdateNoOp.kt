package com.zenladex.ddot

// Callback that does nothing.
internal object SharedProfileBmiUpdateNoOp : () -> Unit {
    /**
     * As an object, every caller shares this single no-op instance.
     */
    override fun invoke() {
    }
}
