package com.zenladex.ddot

/**
 * Does nothing when invoked; one shared instance serves every caller.
 */
private object BloodSugarReadingCardEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
