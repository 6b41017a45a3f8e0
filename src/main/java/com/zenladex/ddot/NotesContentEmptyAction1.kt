package com.zenladex.ddot

/**
 * Does nothing; one shared instance serves wherever a no-op callback is needed.
 */
private object NotesContentEmptyAction1 : () -> Unit {
    override fun invoke() {
    }
}
