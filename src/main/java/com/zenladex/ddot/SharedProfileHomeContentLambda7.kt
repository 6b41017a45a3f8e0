package com.zenladex.ddot

// Callback that does nothing.
private object SharedProfileHomeContentLambda7 : () -> Unit {
    /**
     * As an object, every caller shares this single no-op instance.
     */
    override fun invoke() {
    }
}
