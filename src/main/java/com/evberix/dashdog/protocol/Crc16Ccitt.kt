/*
 * Computes a 16-bit CRC over a byte slice, MSB first, starting at 0xFFFF with polynomial 0x1021.
 * An empty slice returns 0xFFFF.
 */
package com.evberix.dashdog.protocol

object Crc16Ccitt {
    private const val INITIAL_VALUE = 0xFFFF
    private const val POLYNOMIAL = 0x1021

    fun compute(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): Int {
        require(offset >= 0 && length >= 0 && offset + length <= bytes.size) {
            "Invalid slice: offset=$offset, length=$length, size=${bytes.size}"
        }

        var crc = INITIAL_VALUE
        val end = offset + length
        for (idx in offset until end) {
            // The 0xFF mask stops negative bytes from sign-extending, and the byte goes into the
            // high 8 bits so the shifts handle it MSB first.
            crc = crc xor ((bytes[idx].toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if ((crc and 0x8000) != 0) {
                    ((crc shl 1) xor POLYNOMIAL) and 0xFFFF
                } else {
                    (crc shl 1) and 0xFFFF
                }
            }
        }
        return crc
    }
}
