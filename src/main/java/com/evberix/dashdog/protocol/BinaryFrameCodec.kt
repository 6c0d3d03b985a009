/*
 * Converts between byte arrays and TelemetryFrameData for a little-endian frame format whose first
 * 16 bytes carry two magic bytes, a version, a message type, a sequence number, a timestamp and a
 * group mask. decodeInto checks the header first. For telemetry it then walks a cursor through
 * each group whose mask bit is set, in a fixed order, and each private group decoder fills the
 * shared output object in place. The two encoders build the same layout with a little-endian
 * ByteBuffer and write groups in that same order, so group order and sizes must stay in step on
 * both sides.
 */
package com.evberix.dashdog.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Little-endian codec for binary frames: a 16-byte header followed by optional telemetry groups or a JSON payload.
 */
object BinaryFrameCodec {
    /**
     * Both magic bytes must match at the start of a frame or decodeInto returns BAD_MAGIC; the
     * encoders write them first.
     */
    private const val MAGIC_B1: Byte = 'D'.code.toByte()
    private const val MAGIC_B2: Byte = 'D'.code.toByte()
    /**
     * Only frames whose third byte equals this value decode; any other value yields
     * UNSUPPORTED_VERSION.
     */
    private const val VERSION: Int = 1

    /**
     * Result of decodeInto; only OK means every field the frame carries was written to the output.
     */
    enum class DecodeStatus {
        OK,
        TOO_SHORT,
        BAD_MAGIC,
        UNSUPPORTED_VERSION,
        INVALID_GROUP_MASK,
        TRUNCATED_PAYLOAD,
        UNKNOWN_MSG_TYPE,
    }

    /**
     * Decodes one frame from bytes[offset, offset+length) into the caller's reusable out object
     * and reports why it stopped. Only groups present in the mask are written, so fields of absent
     * groups keep whatever out held before. On INVALID_GROUP_MASK or TRUNCATED_PAYLOAD, the header
     * fields and any groups decoded before the failure have already been overwritten.
     */
    fun decodeInto(
        bytes: ByteArray,
        offset: Int = 0,
        length: Int = bytes.size - offset,
        out: TelemetryFrameData,
    ): DecodeStatus {
        // A negative offset, a slice shorter than the header, or a slice running past the array
        // all count as too short, so the fixed header reads below stay in bounds.
        if (offset < 0 || length < ProtocolConstants.HEADER_SIZE || offset + length > bytes.size) return DecodeStatus.TOO_SHORT
        if (bytes[offset] != MAGIC_B1 || bytes[offset + 1] != MAGIC_B2) return DecodeStatus.BAD_MAGIC
        // Masking with 0xFF reads the byte as unsigned, so 0x81 gives 129 rather than -127.
        val version = bytes[offset + 2].toInt() and 0xFF
        if (version != VERSION) return DecodeStatus.UNSUPPORTED_VERSION

        val msgType = bytes[offset + 3].toInt() and 0xFF
        // Sequence and timestamp are unsigned 32-bit values held in a Long; groupMask stays a
        // signed Int for bit tests.
        val sequence = readU32Le(bytes, offset + 4)
        val timestampMs = readU32Le(bytes, offset + 8)
        val groupMask = readI32Le(bytes, offset + 12)

        out.version = version
        out.msgType = msgType
        out.sequence = sequence
        out.timestampMs = timestampMs
        out.groupMask = groupMask
        // The JSON slice is cleared here, so a telemetry or ping frame never reports the payload
        // of an earlier JSON frame held in the same out.
        out.jsonPayloadOffset = 0
        out.jsonPayloadLength = 0

        // cursor is an absolute index into bytes and end bounds the caller's slice, so every group
        // check compares against length, not bytes.size.
        var cursor = offset + ProtocolConstants.HEADER_SIZE
        val end = offset + length

        when (msgType) {
            // Any mask bit outside ALL_GROUPS is rejected before decoding. Each set group is then
            // bounds-checked against end before its fields are read, and cursor moves by the
            // group's declared size, so padding inside a group is skipped. Bytes left after the
            // last group are not checked.
            ProtocolConstants.MSG_TELEMETRY -> {
                // Допустимы только биты 0..4
                if ((groupMask and ProtocolConstants.ALL_GROUPS.inv()) != 0) return DecodeStatus.INVALID_GROUP_MASK
                if ((groupMask and ProtocolConstants.GROUP_CORE_DRIVETRAIN) != 0) {
                    if (cursor + ProtocolConstants.SIZE_CORE_DRIVETRAIN > end) return DecodeStatus.TRUNCATED_PAYLOAD
                    decodeCoreDrivetrain(bytes, cursor, out)
                    cursor += ProtocolConstants.SIZE_CORE_DRIVETRAIN
                }
                if ((groupMask and ProtocolConstants.GROUP_TEMPS_FLUIDS) != 0) {
                    if (cursor + ProtocolConstants.SIZE_TEMPS_FLUIDS > end) return DecodeStatus.TRUNCATED_PAYLOAD
                    decodeTempsFluids(bytes, cursor, out)
                    cursor += ProtocolConstants.SIZE_TEMPS_FLUIDS
                }
                if ((groupMask and ProtocolConstants.GROUP_TIRES4) != 0) {
                    if (cursor + ProtocolConstants.SIZE_TIRES4 > end) return DecodeStatus.TRUNCATED_PAYLOAD
                    decodeTires4(bytes, cursor, out)
                    cursor += ProtocolConstants.SIZE_TIRES4
                }
                if ((groupMask and ProtocolConstants.GROUP_RACE_LAP) != 0) {
                    if (cursor + ProtocolConstants.SIZE_RACE_LAP > end) return DecodeStatus.TRUNCATED_PAYLOAD
                    decodeRaceLap(bytes, cursor, out)
                    cursor += ProtocolConstants.SIZE_RACE_LAP
                }
                if ((groupMask and ProtocolConstants.GROUP_TRUCK_NAV) != 0) {
                    if (cursor + ProtocolConstants.SIZE_TRUCK_NAV > end) return DecodeStatus.TRUNCATED_PAYLOAD
                    decodeTruckNav(bytes, cursor, out)
                    // последняя группа — курсор дальше не сдвигается
                }
            }
            ProtocolConstants.MSG_JSON_CONTROL -> {
                if (groupMask != 0) return DecodeStatus.INVALID_GROUP_MASK
                // The payload offset is absolute in bytes, not relative to offset, and the payload
                // spans every byte after the header, possibly zero bytes.
                out.jsonPayloadOffset = cursor
                out.jsonPayloadLength = end - cursor
            }
            ProtocolConstants.MSG_PING, ProtocolConstants.MSG_PONG -> {
                // Ping and pong must carry a zero mask and be exactly one header long; a frame
                // even one byte longer returns TRUNCATED_PAYLOAD.
                if (groupMask != 0) return DecodeStatus.INVALID_GROUP_MASK
                // Эти типы — только заголовок, без полезной нагрузки
                if (length != ProtocolConstants.HEADER_SIZE) return DecodeStatus.TRUNCATED_PAYLOAD
            }
            else -> return DecodeStatus.UNKNOWN_MSG_TYPE
        }
        return DecodeStatus.OK
    }

    // ── Группа A: трансмиссия + здоровье (48 байт) ────────────────────────────
    private fun decodeCoreDrivetrain(b: ByteArray, o: Int, out: TelemetryFrameData) {
        // Reads fields at offsets 0 to 39 of the group; the caller then advances by the full
        // SIZE_CORE_DRIVETRAIN, which skips the trailing padding the encoder writes.
        out.speedKmh    = readF32Le(b, o)
        out.rpm         = readF32Le(b, o + 4)
        out.maxRpm      = readF32Le(b, o + 8)
        // The gear byte is sign-extended, so 0xFF decodes as -1.
        out.gear        = b[o + 12].toInt()         // int8_t signed
        out.gearCount   = b[o + 13].toInt() and 0xFF
        out.throttle    = readU16Le(b, o + 14)
        out.brake       = readU16Le(b, o + 16)
        out.clutch      = readU16Le(b, o + 18)
        // steer uses the signed 16-bit read while throttle, brake and clutch are unsigned, so
        // 0xFFFF gives -1 here but 65535 for those.
        out.steer       = readI16Le(b, o + 20)
        out.reserved0   = readU16Le(b, o + 22)       // смещение 22, не 16
        out.turboBar    = readF32Le(b, o + 24)
        out.gLat        = readF32Le(b, o + 28)
        out.gLong       = readF32Le(b, o + 32)
        out.flags       = readI32Le(b, o + 36)
        // потребляет 48 байт: speed(4)+rpm(4)+maxRpm(4)+gears(2)+thr(2)+brk(2)+
        // clu(2)+str(2)+reserved0(2)+turbo(4)+gLat(4)+gLong(4)+flags(4)+padding(8) = 48
    }

    // ── Группа B: резервуары + жидкости (32 байта) ──────────────────────────
    private fun decodeTempsFluids(b: ByteArray, o: Int, out: TelemetryFrameData) {
        out.fuelLiters       = readF32Le(b, o)        // [0..3]
        out.fuelCapacity     = readF32Le(b, o + 4)    // [4..7]
        out.fuelRangeKm      = readF32Le(b, o + 8)    // [8..11]
        out.waterTempC       = readF32Le(b, o + 12)   // [12..15]
        out.oilTempC         = readF32Le(b, o + 16)   // [16..19]
        out.oilPressureBar   = readF32Le(b, o + 20)   // [20..23]
        out.airPressurePsi   = readF32Le(b, o + 24)   // [24..27] → Pneumatic Pressure
        out.batteryVoltage   = readF32Le(b, o + 28)   // [28..31]
    }

    // ── Группа C: шины (52 байта) ────────────────────────────────────────────
    private fun decodeTires4(b: ByteArray, o: Int, out: TelemetryFrameData) {
        // Three arrays of four floats fill bytes 0 to 47, then four unsigned wear bytes fill 48 to
        // 51; out's arrays must hold at least four entries.
        for (i in 0 until 4) out.tireTempC[i]      = readF32Le(b, o + i * 4)
        for (i in 0 until 4) out.tirePressurePsi[i]= readF32Le(b, o + 16 + i * 4)
        for (i in 0 until 4) out.brakeTempC[i]     = readF32Le(b, o + 32 + i * 4)
        for (i in 0 until 4) out.tireWearPct[i]    = b[o + 48 + i].toInt() and 0xFF  // [uint8_t]
    }

    // ── Группа D: гонка + круг (28 байт) ────────────────────────────────────
    private fun decodeRaceLap(b: ByteArray, o: Int, out: TelemetryFrameData) {
        // lap, totalLaps and raceReserved are unsigned 16-bit, while the lap times are signed
        // 32-bit, so a delta stored as 0xFFFFFC18 reads as -1000.
        out.lap          = readU16Le(b, o)
        out.totalLaps    = readU16Le(b, o + 2)
        out.position     = b[o + 4].toInt() and 0xFF  // uint8_t
        out.totalCars    = b[o + 5].toInt() and 0xFF  // uint8_t
        out.raceReserved = readU16Le(b, o + 6)
        out.currentLapMs = readI32Le(b, o + 8)
        out.bestLapMs    = readI32Le(b, o + 12)
        out.lastLapMs    = readI32Le(b, o + 16)
        out.deltaMs      = readI32Le(b, o + 20)
        out.splinePos    = readF32Le(b, o + 24)
    }

    // ── Группа E: навигация + тяжёлый транспорт (32 байта) ──────────────────
    private fun decodeTruckNav(b: ByteArray, o: Int, out: TelemetryFrameData) {
        out.worldX          = readF32Le(b, o)        // [0..3]  float
        out.worldY          = readF32Le(b, o + 4)    // [4..7]  float
        out.worldZ          = readF32Le(b, o + 8)    // [8..11] float
        out.headingRad      = readF32Le(b, o + 12)   // [12..15]float
        // Distance and time are unsigned, so 0xFFFFFFFF reads as 4294967295 instead of -1.
        out.navDistMeters   = readU32Le(b, o + 16)   // uint32_t
        out.navTimeSec      = readU32Le(b, o + 20)   // uint32_t
        out.speedLimitKmh   = b[o + 24].toInt() and 0xFF  // uint8_t
        out.cruiseTargetKmh = b[o + 25].toInt() and 0xFF  // uint8_t
        out.retarderLevel   = b[o + 26].toInt() and 0xFF
        out.avgWearPct      = b[o + 27].toInt() and 0xFF
        out.navReserved     = readU32Le(b, o + 28)
        // Ровно 32 байта: float(4)+float(4)+float(4)+float(4)+uint32(4)+uint32(4)+
        // uint8(1)+uint8(1)+uint8(1)+uint8(1)+uint32(4) = 32 ✓
    }

    // ── Хелперы LE ───────────────────────────────────────────────────────────
    internal fun readI32Le(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or
        ((b[o+1].toInt() and 0xFF) shl 8) or
        ((b[o+2].toInt() and 0xFF) shl 16) or
        ((b[o+3].toInt() and 0xFF) shl 24)
    /**
     * readI32Le masks each byte before shifting so a byte's sign never spills into higher bits;
     * bytes 01 00 00 80 give 0x80000001, which is -2147483647. Here that signed result is widened
     * and masked back to unsigned, so -1 becomes 4294967295.
     */
    internal fun readU32Le(b: ByteArray, o: Int): Long = readI32Le(b, o).toLong() and 0xFFFFFFFFL
    internal fun readU16Le(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o+1].toInt() and 0xFF) shl 8)
    /**
     * Truncating the unsigned 16-bit value to Short restores the sign: bytes FE FF give 65534,
     * then -2.
     */
    internal fun readI16Le(b: ByteArray, o: Int): Int = readU16Le(b, o).toShort().toInt()
    /**
     * Reinterprets the 32 raw bits as an IEEE 754 float, with no numeric conversion.
     */
    internal fun readF32Le(b: ByteArray, o: Int): Float = Float.fromBits(readI32Le(b, o))

    /**
     * Only bits 0..4 of `groupMask` are encoded.
     */
    fun encodeTelemetryFrame(data: TelemetryFrameData): ByteArray {
        // Рассчитываем итоговый размер пакета на основе активных bitmask-флагов
        var totalSize = ProtocolConstants.HEADER_SIZE
        // Bits outside ALL_GROUPS are dropped, so the written mask never triggers
        // INVALID_GROUP_MASK in decodeInto. The buffer size is summed from the same bits used for
        // writing below, so every put fits exactly.
        val mask = data.groupMask and ProtocolConstants.ALL_GROUPS
        if (mask and ProtocolConstants.GROUP_CORE_DRIVETRAIN != 0) totalSize += ProtocolConstants.SIZE_CORE_DRIVETRAIN
        if (mask and ProtocolConstants.GROUP_TEMPS_FLUIDS != 0) totalSize += ProtocolConstants.SIZE_TEMPS_FLUIDS
        if (mask and ProtocolConstants.GROUP_TIRES4 != 0) totalSize += ProtocolConstants.SIZE_TIRES4
        if (mask and ProtocolConstants.GROUP_RACE_LAP != 0) totalSize += ProtocolConstants.SIZE_RACE_LAP
        if (mask and ProtocolConstants.GROUP_TRUCK_NAV != 0) totalSize += ProtocolConstants.SIZE_TRUCK_NAV

        // allocate creates a zero-filled heap buffer and array() returns its backing array, so any
        // byte not written stays zero.
        val buf = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)

        // Заголовок (16 байт)
        buf.put(MAGIC_B1)
        buf.put(MAGIC_B2)
        buf.put(VERSION.toByte())
        buf.put(ProtocolConstants.MSG_TELEMETRY.toByte())
        // Only the low 32 bits of each Long are written; a sequence of 4294967297 goes out as 1.
        buf.putInt(data.sequence.toInt())
        buf.putInt(data.timestampMs.toInt())
        buf.putInt(mask)

        // Группа A: трансмиссия и здоровье (48 байт)
        if (mask and ProtocolConstants.GROUP_CORE_DRIVETRAIN != 0) {
            buf.putFloat(data.speedKmh)
            buf.putFloat(data.rpm)
            buf.putFloat(data.maxRpm)
            // gear keeps its low 8 bits, so -1 is written as 0xFF and decodes back to -1.
            buf.put(data.gear.toByte())
            buf.put(data.gearCount.toByte())
            buf.putShort(data.throttle.toShort())
            buf.putShort(data.brake.toShort())
            buf.putShort(data.clutch.toShort())
            buf.putShort(data.steer.toShort())
            buf.putShort(data.reserved0.toShort()) // padding/reserved (смещение 22)
            buf.putFloat(data.turboBar)
            buf.putFloat(data.gLat)
            buf.putFloat(data.gLong)
            buf.putInt(data.flags)
            // These eight zero bytes bring the group up to the 48 bytes that decodeInto skips.
            buf.putLong(0L) // 8 байт padding
        }

        // Группа B: резервуары и жидкости (32 байта)
        if (mask and ProtocolConstants.GROUP_TEMPS_FLUIDS != 0) {
            buf.putFloat(data.fuelLiters)      // [0..3]
            buf.putFloat(data.fuelCapacity)    // [4..7]
            buf.putFloat(data.fuelRangeKm)     // [8..11]
            buf.putFloat(data.waterTempC)      // [12..15]
            buf.putFloat(data.oilTempC)        // [16..19]
            buf.putFloat(data.oilPressureBar)  // [20..23]
            buf.putFloat(data.airPressurePsi)  // [24..27]
            buf.putFloat(data.batteryVoltage)  // [28..31]
        }

        // Группа C: шины (52 байта)
        if (mask and ProtocolConstants.GROUP_TIRES4 != 0) {
            for (i in 0..3) buf.putFloat(data.tireTempC[i])
            for (i in 0..3) buf.putFloat(data.tirePressurePsi[i])
            for (i in 0..3) buf.putFloat(data.brakeTempC[i])
            // Each wear value is written as a single byte; 300 would keep only its low 8 bits and
            // decode as 44.
            for (i in 0..3) buf.put(data.tireWearPct[i].toByte())
        }

        // Группа D: гонка и круг (28 байтов)
        if (mask and ProtocolConstants.GROUP_RACE_LAP != 0) {
            buf.putShort(data.lap.toShort())
            buf.putShort(data.totalLaps.toShort())
            buf.put(data.position.toByte())
            buf.put(data.totalCars.toByte())
            buf.putShort(data.raceReserved.toShort()) // [6..7]
            buf.putInt(data.currentLapMs)
            buf.putInt(data.bestLapMs)
            buf.putInt(data.lastLapMs)
            buf.putInt(data.deltaMs)
            buf.putFloat(data.splinePos)
        }

        // Группа E: навигация и транспорт (32 байта)
        if (mask and ProtocolConstants.GROUP_TRUCK_NAV != 0) {
            buf.putFloat(data.worldX)
            buf.putFloat(data.worldY)
            buf.putFloat(data.worldZ)
            buf.putFloat(data.headingRad)
            // toInt keeps the low 32 bits, so values up to 4294967295 round-trip through
            // readU32Le.
            buf.putInt(data.navDistMeters.toInt())   // 🔴 КРИТИЧНО: записываем как uint32_t
            buf.putInt(data.navTimeSec.toInt())      // 🔴 КРИТИЧНО: записываем как uint32_t
            buf.put(data.speedLimitKmh.toByte())
            buf.put(data.cruiseTargetKmh.toByte())
            buf.put(data.retarderLevel.toByte())
            buf.put(data.avgWearPct.toByte())
            buf.putInt(data.navReserved.toInt())
        }

        // The buffer was sized to exactly the bytes written, so the backing array is the whole
        // frame with no trailing slack.
        return buf.array()
    }

    /**
     * 16-byte header with `groupMask` 0, followed by the optional UTF-8 JSON payload.
     */
    fun encodeControlFrame(
        msgType: Int,
        sequence: Long,
        timestampMs: Long,
        utf8Json: ByteArray? = null,
    ): ByteArray {
        // A null or empty payload gives a header-only frame, which is the exact length decodeInto
        // requires for ping and pong.
        val payloadSize = utf8Json?.size ?: 0
        val buffer = ByteBuffer.allocate(ProtocolConstants.HEADER_SIZE + payloadSize).order(ByteOrder.LITTLE_ENDIAN)

        // Заголовок (16 байт):
        buffer.put(MAGIC_B1)                        // [0] 'D'
        buffer.put(MAGIC_B2)                        // [1] 'D'
        buffer.put(VERSION.toByte())                // [2] версия
        // msgType is not range-checked; only its low 8 bits are written.
        buffer.put(msgType.toByte())                // [3] тип
        buffer.putInt(sequence.toInt())             // [4] последовательность
        buffer.putInt(timestampMs.toInt())          // [8] временная метка
        // Zero is the only mask decodeInto accepts for JSON, ping and pong frames.
        buffer.putInt(0)                            // [12] groupMask (Control = 0)

        if (utf8Json != null && payloadSize > 0) {
            buffer.put(utf8Json)                    // [16+] полезная нагрузка JSON
        }
        return buffer.array()
    }
}
