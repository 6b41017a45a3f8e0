/*
 * Formats a byte as two lowercase hex digits, so -1 gives ff.
 */
package com.zenladex.ddot

internal object D3BleSessionCorePayloadHex : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
