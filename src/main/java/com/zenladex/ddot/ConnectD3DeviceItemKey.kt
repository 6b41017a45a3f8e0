/*
 * Wraps a key function that takes an index and a device so that callers can look up a key by index
 * alone.
 */
package com.zenladex.ddot

private class ConnectD3DeviceItemKey(
    private val key: (Int, BleDeviceUi) -> Any,
    private val items: List<BleDeviceUi>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
