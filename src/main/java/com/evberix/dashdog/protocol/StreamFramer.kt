/*
 * Builds one new packet per call: a two-byte length, the frame bytes copied unchanged, then a CRC
 * computed over only those frame bytes.
 */
package com.evberix.dashdog.protocol

/**
 * Wraps a frame with a little-endian length prefix and a little-endian CRC-16 trailer.
 */
object StreamFramer {
    fun wrap(frameBytes: ByteArray, offset: Int = 0, length: Int = frameBytes.size - offset): ByteArray {
        require(length in ProtocolConstants.MIN_FRAME_LENGTH..ProtocolConstants.MAX_FRAME_LENGTH) { "Frame length $length out of valid bounds [16..65535]" }
        val crc = Crc16Ccitt.compute(frameBytes, offset, length)
        // Example: a 20-byte frame gives a 24-byte packet whose prefix bytes are 0x14, 0x00.
        return ByteArray(2 + length + 2).also { out ->
            out[0] = (length and 0xFF).toByte()
            out[1] = ((length ushr 8) and 0xFF).toByte()
            
            System.arraycopy(frameBytes, offset, out, 2, length)
            
            out[2 + length] = (crc and 0xFF).toByte()
            out[2 + length + 1] = ((crc ushr 8) and 0xFF).toByte()
        }
    }
}
