package com.zenladex.ddot

// Stable list key for each discovered device.
private object ConnectD3DeviceKeySelector : Function2<Int, BleDeviceUi, Any> {
    override operator fun invoke(index: Int, device: BleDeviceUi): Any {
        // The index is ignored; identifiers must be unique, since lazy lists reject duplicate
        // keys.
        return device.identifier
    }
}
