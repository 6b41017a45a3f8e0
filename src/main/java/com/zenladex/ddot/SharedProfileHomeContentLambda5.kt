package com.zenladex.ddot

// Callback that does nothing.
internal object SharedProfileHomeContentLambda5 : () -> Unit {
    /**
     * As an object, every caller shares this single no-op instance.
     */
    override fun invoke() {
    }
}
