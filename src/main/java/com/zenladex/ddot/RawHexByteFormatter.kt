/*
 * Formats a byte as two lowercase hex digits, for example -1 becomes "ff" and 10 becomes "0a".
 */
package com.zenladex.ddot

internal object RawHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence =
        "%02x".format(value)
}
