package com.zenladex.ddot

/**
 * Reads items[index], so an index outside items throws before null returns.
 */
private class ConnectD3DeviceContentType(
    private val items: List<BleDeviceUi>
) : (Int) -> Any? {
    // Item content type is not set; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
