/*
 * Holds an empty callback; invoking it has no effect.
 */
package com.zenladex.ddot

private val WellnessOpenSleepDetailsNoOp: () -> Unit = {}
