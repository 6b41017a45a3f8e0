/*
 * Enumerates which safe-area edges to honor: all, top only, bottom only, or none.
 */
package com.zenladex.ddot

enum class SafeAreaMode {
    All,
    TopOnly,
    BottomOnly,
    None,
}
