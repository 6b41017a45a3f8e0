/*
 * Builds the ConnectD3 navigation route and its pattern, passing requireFactoryCodeBeforeConnect
 * as the argument 1 or 0.
 */
package com.zenladex.ddot

object ConnectD3Routes {
    const val requireFactoryCodeBeforeConnectArg = "requireFactoryCodeBeforeConnect"
    const val routePattern = "ConnectD3?$requireFactoryCodeBeforeConnectArg={$requireFactoryCodeBeforeConnectArg}"

    fun route(requireFactoryCodeBeforeConnect: Boolean = false): String {
        return "ConnectD3?$requireFactoryCodeBeforeConnectArg=${if (requireFactoryCodeBeforeConnect) 1 else 0}"
    }
}
