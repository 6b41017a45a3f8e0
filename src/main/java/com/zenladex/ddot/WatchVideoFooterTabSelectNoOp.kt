/*
 * Stateless tab-selection callback that accepts any HomeTab and does nothing, for a footer needing
 * a handler.
 */
package com.zenladex.ddot

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal object WatchVideoFooterTabSelectNoOp : kotlin.jvm.functions.Function1<HomeTab, kotlin.Unit> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") tab: HomeTab) {
        // Tab selection is ignored here.
    }
}
