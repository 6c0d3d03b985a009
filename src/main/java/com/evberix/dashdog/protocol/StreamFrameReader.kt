package com.evberix.dashdog.protocol

/**
 * Buffered length-prefixed reader for byte streams.
 *
 * Resilience:
 * 1. Frames whose length field is below 16 bytes are skipped.
 * 2. Magic check ("DD") and version 1 are verified immediately after the length field.
 * 3. CRC re-synchronization inside pollNextFrame loops.
 */
class StreamFrameReader(initialCapacity: Int = 8 * 1024) {
    private var buffer = ByteArray(initialCapacity.coerceAtLeast(1024))
    private var head = 0
    private var tail = 0

    val bufferedBytes: Int
        get() = tail - head

    fun clear() {
        head = 0
        tail = 0
    }

    fun feed(data: ByteArray, offset: Int = 0, length: Int = data.size - offset) {
        if (length <= 0) return
        ensureSpace(length)
        System.arraycopy(data, offset, buffer, tail, length)
        tail += length
    }

    fun pollNextFrame(onFrame: (ByteArray, Int, Int) -> Unit): Boolean {
        while (true) {
            val avail = bufferedBytes
            // 20 bytes is the smallest complete packet: 2 length bytes, a 16-byte frame and 2 CRC
            // bytes.
            if (avail < 20) {
                compactIfNeeded()
                return false
            }

            // The length is little-endian and counts only the frame, not the prefix or CRC.
            val frameLen = (buffer[head].toInt() and 0xFF) or ((buffer[head + 1].toInt() and 0xFF) shl 8)
            if (frameLen < ProtocolConstants.MIN_FRAME_LENGTH) {
                // Sliding one byte at a time lets the reader resynchronize after garbage or a lost
                // byte.
                head += 1
                continue
            }

            if (avail >= 5) {
                if (buffer[head + 2] != ProtocolConstants.MAGIC_BYTE_0 || buffer[head + 3] != ProtocolConstants.MAGIC_BYTE_1 || (buffer[head + 4].toInt() and 0xFF) != ProtocolConstants.PROTOCOL_VERSION) {
                    head += 1
                    continue
                }
            }

            // A 16-byte frame occupies 2 + 16 + 2 = 20 bytes.
            val totalPacketLen = 2 + frameLen + 2
            if (avail < totalPacketLen) {
                compactIfNeeded()
                return false
            }

            val frameOffset = head + 2
            val expectedCrc = (buffer[frameOffset + frameLen].toInt() and 0xFF) or ((buffer[frameOffset + frameLen + 1].toInt() and 0xFF) shl 8)
            // The CRC covers only the frame bytes, not the length prefix.
            val actualCrc = Crc16Ccitt.compute(buffer, frameOffset, frameLen)

            if (actualCrc != expectedCrc) {
                head += 1
                continue
            }

            // The callback sees the internal buffer, so it must copy anything it keeps before the
            // next feed or compaction overwrites it.
            onFrame(buffer, frameOffset, frameLen)
            head += totalPacketLen
            if (head == tail) {
                head = 0
                tail = 0
            }
            return true
        }
    }

    /**
     * Feeds [chunk], then hands every complete frame to [onFrame]. A frame views the internal
     * buffer and is valid only during the call.
     */
    fun push(chunk: ByteArray, onFrame: (StreamFrame) -> Unit) {
        feed(chunk)
        while (pollNextFrame { buffer, offset, length -> onFrame(StreamFrame(buffer, offset, length)) }) Unit
    }

    fun compactIfNeeded() {
        if (head == 0) return
        val avail = tail - head
        if (avail > 0) {
            System.arraycopy(buffer, head, buffer, 0, avail)
        }
        head = 0
        tail = avail
    }

    private fun ensureSpace(incoming: Int) {
        if (tail + incoming <= buffer.size) return
        compactIfNeeded()
        if (tail + incoming <= buffer.size) return

        // Doubling keeps growth amortized: 8192 bytes becomes 16384, then 32768, until the data
        // fits.
        var newCap = buffer.size * 2
        while (newCap < tail + incoming) {
            newCap *= 2
        }
        buffer = buffer.copyOf(newCap)
    }

    // Direct access to the internal buffer state
    val bufferForInline: ByteArray
        get() = buffer
    var headForInline: Int
        get() = head
        set(newHead) { head = newHead }
    var tailForInline: Int
        get() = tail
        set(newTail) { tail = newTail }
}

/** One complete frame: [length] bytes of [buffer] from [offset] (the length prefix and CRC excluded). */
class StreamFrame(val buffer: ByteArray, val offset: Int, val length: Int)
