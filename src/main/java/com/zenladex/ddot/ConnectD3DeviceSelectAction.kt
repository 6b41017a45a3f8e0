/*
 * Wraps a device-select callback as a no-argument action bound to one device.
 */
package com.zenladex.ddot

private class ConnectD3DeviceSelectAction(
    private val onSelectDevice: (BleDeviceUi) -> Unit,
    private val device: BleDeviceUi
) : Function0<Unit> {
    override operator fun invoke() {
        onSelectDevice(device)
    }
}
