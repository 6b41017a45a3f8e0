/*
 * Singleton navigation-options block that calls popUpTo with destination id 0, the same as
 * WatchVideoNavOptionsA.
 */
package com.zenladex.ddot

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal object WatchVideoNavOptionsB : kotlin.jvm.functions.Function1<androidx.navigation.NavOptionsBuilder, kotlin.Unit> {
    override fun invoke(navigate: androidx.navigation.NavOptionsBuilder) {
        navigate.popUpTo(0)
    }
}
