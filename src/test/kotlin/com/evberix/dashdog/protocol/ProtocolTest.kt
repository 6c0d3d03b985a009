/*
 * Checks the protocol layer with plain JUnit. Telemetry frames are encoded and decoded, framed
 * stream bytes are fed in small reads and reassembled, control and discovery JSON are decoded, and
 * the bundled preset files are parsed. Each test pairs a round trip with inputs that must be
 * refused; the broken inputs come from patching one byte of a valid frame or copying a valid
 * preset with one field changed.
 */
package com.evberix.dashdog.protocol

import com.evberix.dashdog.protocol.BinaryFrameCodec.DecodeStatus
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The wire format the transports rest on: binary frames, stream framing with CRC, control JSON, preset validation. */
class ProtocolTest {
    /**
     * The fill block runs on the data before encoding; the mask defaults to every group.
     */
    private fun frame(seq: Long, mask: Int = ProtocolConstants.ALL_GROUPS, fill: TelemetryFrameData.() -> Unit = {}) =
        BinaryFrameCodec.encodeTelemetryFrame(TelemetryFrameData().apply { sequence = seq; groupMask = mask; fill() })

    /**
     * This decodes into a fresh frame and returns only the status; len defaults to every byte
     * after off.
     */
    private fun status(b: ByteArray, off: Int = 0, len: Int = b.size - off) = BinaryFrameCodec.decodeInto(b, off, len, TelemetryFrameData())

    @Test
    fun binaryFramesRoundTripAndBrokenFramesAreRefused() {
        // Values past signed 8- and 32-bit ranges (250, 0xFFFF_FFF0, 3_000_000_000), along with
        // negative gear and steer, must all come back unchanged.
        val bytes = frame(0xFFFF_FFF0L) {
            speedKmh = 123.5f; gear = -1; steer = -16384; flags = ProtocolConstants.FLAG_OVERHEAT_WARN
            fuelLiters = 42f; tireWearPct[3] = 250; bestLapMs = -1; splinePos = 0.5f; navDistMeters = 3_000_000_000L
        }
        assertEquals(208, bytes.size)
        val out = TelemetryFrameData()
        assertEquals(DecodeStatus.OK, BinaryFrameCodec.decodeInto(bytes, out = out))
        // Since flags must read back as 1 shl 16, FLAG_OVERHEAT_WARN is bit 16.
        assertEquals(
            listOf(0xFFFF_FFF0L, 123.5f, -1, -16384, 1 shl 16, 42f, 250, -1, 0.5f, 3_000_000_000L),
            with(out) { listOf(sequence, speedKmh, gear, steer, flags, fuelLiters, tireWearPct[3], bestLapMs, splinePos, navDistMeters) },
        )
        // Groups C and E alone: each group sits right after the present lower ones.
        val partial = frame(1, 0x14) { tireWearPct[0] = 7; retarderLevel = 2 }
        // Mask 0x14 sets bits 2 and 4. out is reset first, so values left over from the full frame
        // cannot pass the check.
        assertEquals(DecodeStatus.OK, BinaryFrameCodec.decodeInto(partial, out = out.apply { reset() }))
        assertEquals(listOf(100, 7, 2), listOf(partial.size, out.tireWearPct[0], out.retarderLevel))

        // Each patched case copies the valid frame and changes a single byte, so only one check
        // can fail.
        fun patched(i: Int, v: Int) = bytes.copyOf().also { it[i] = v.toByte() }
        // Fifteen bytes are too few for the header; the same bound appears in the framer test
        // below.
        assertEquals(DecodeStatus.TOO_SHORT, status(bytes, len = 15))
        assertEquals(DecodeStatus.BAD_MAGIC, status(patched(1, 'X'.code)))
        assertEquals(DecodeStatus.UNSUPPORTED_VERSION, status(patched(2, 2)))
        assertEquals(DecodeStatus.UNKNOWN_MSG_TYPE, status(patched(3, 9)))
        // Byte 12 holds the group mask, and 0x3F there is refused.
        assertEquals(DecodeStatus.INVALID_GROUP_MASK, status(patched(12, 0x3F)))
        // One byte missing from the payload is enough to refuse the frame.
        assertEquals(DecodeStatus.TRUNCATED_PAYLOAD, status(bytes, len = bytes.size - 1))
        // Decoding starts at off, so the 5 leading bytes are skipped.
        assertEquals(DecodeStatus.OK, status(ByteArray(5) + bytes, off = 5))
        // Ping/pong frames are header-only; a JSON control frame hands out its payload window.
        assertEquals(DecodeStatus.TRUNCATED_PAYLOAD, status(BinaryFrameCodec.encodeControlFrame(ProtocolConstants.MSG_PING, 1, 0, byteArrayOf(1))))
        val control = BinaryFrameCodec.encodeControlFrame(ProtocolConstants.MSG_JSON_CONTROL, 7, 0, "{}".toByteArray())
        assertEquals(DecodeStatus.OK, BinaryFrameCodec.decodeInto(control, out = out))
        // The decoder reports where the JSON sits inside the original array instead of copying it.
        assertEquals("{}", String(control, out.jsonPayloadOffset, out.jsonPayloadLength))
    }

    @Test
    fun streamReaderChecksCrcAndResyncsAfterGarbage() {
        // These pin the checksum for a standard test string and for empty input.
        assertEquals(0x29B1, Crc16Ccitt.compute("123456789".toByteArray()))
        assertEquals(0xFFFF, Crc16Ccitt.compute(ByteArray(0)))
        assertThrows(IllegalArgumentException::class.java) { StreamFramer.wrap(ByteArray(15)) }
        val (a, b, c) = (1L..3L).map { n -> frame(n) { speedKmh = n.toFloat() } }
        // Changing the last byte of the wrapped frame breaks its CRC, so the reader must drop
        // frame c.
        val badCrc = StreamFramer.wrap(c).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        // Junk bytes come before frame a and between the bad frame and frame b, so the reader has
        // to resynchronise twice.
        val stream = byteArrayOf(16, 0, 'D'.code.toByte(), 7, 1, 9) + StreamFramer.wrap(a) + badCrc + byteArrayOf(-1) + StreamFramer.wrap(b)
        val reader = StreamFrameReader()
        val got = mutableListOf<List<Byte>>()
        // Cut into 7-byte reads as a socket may deliver it: garbage and the frame with a bad CRC are skipped.
        stream.asList().chunked(7).forEach { reader.push(it.toByteArray()) { f -> got += f.buffer.copyOfRange(f.offset, f.offset + f.length).asList() } }
        // Only a and b come out, in order, each without its stream wrapper.
        assertEquals(listOf(a.asList(), b.asList()), got)
        // A truncated packet waits for its last byte.
        val wrapped = StreamFramer.wrap(c)
        // Everything but the last byte is fed, so no frame may be produced yet.
        reader.feed(wrapped, 0, wrapped.size - 1)
        assertFalse(reader.pollNextFrame { _, _, _ -> })
        reader.feed(wrapped, wrapped.size - 1, 1)
        // The length handed out is the inner frame's size, not the wrapped size.
        assertTrue(reader.pollNextFrame { _, _, len -> assertEquals(c.size, len) })
    }

    @Test
    fun controlJsonDecodesKnownTypesAndRefusesBrokenOnes() {
        val codec = ControlJsonCodec
        assertEquals("PC", (codec.decodeIncoming("""{"type":"welcome","hostName":"PC","extra":1}""") as ControlEnvelope.Welcome).message.hostName)
        assertEquals(ControlEnvelope.Unknown("hello", """{"type":"hello"}"""), codec.decodeIncoming("""{"type":"hello"}"""))
        // Each bad input gives null, not an exception: text that is not JSON, no type, a type that
        // is not a string, and a pong whose nonce is a string.
        for (bad in listOf("not json", """{"seq":1}""", """{"type":{}}""", """{"type":"pong","nonce":"x"}""")) assertNull(bad, codec.decodeIncoming(bad))
        // When both forms are present, the presetJson string wins over the preset object.
        assertEquals(ControlEnvelope.PresetPush("P"), codec.decodeIncoming("""{"type":"preset_push","presetJson":"P","preset":{"a":1}}"""))
        assertEquals(ControlEnvelope.PresetPush("""{"a":1}"""), codec.decodeIncoming("""{"type":"preset_push","preset":{"a":1}}"""))
        // A preset_push with no payload is kept as Unknown instead of failing.
        assertTrue(codec.decodeIncoming("""{"type":"preset_push"}""") is ControlEnvelope.Unknown)
        assertFalse((codec.decodeIncoming("""{"type":"error","recoverable":false}""") as ControlEnvelope.Error).message.recoverable)
        assertTrue(codec.encode(ButtonCommandMessage(actionId = "horn")).contains(""""type":"button_command""""))
        assertEquals("PC", codec.decodeDiscoveryBeacon("""{"protocol":"dashdog","version":1,"hostName":"PC"}""")?.hostName)
        // A beacon needs protocol "dashdog" and version 1; anything else gives null.
        for (bad in listOf("""{"protocol":"other"}""", """{"protocol":"dashdog","version":2}""", "x")) assertNull(codec.decodeDiscoveryBeacon(bad))
    }

    @Test
    fun allBuiltInPresetsParseAndInvalidLayoutsAreRejected() {
        // The path is relative to the working directory, and !! fails the test if the folder is
        // missing.
        val files = File("src/main/assets/presets").listFiles { f -> f.name.endsWith(".json") }!!
        assertEquals(7, files.size)
        val p = files.map { DashboardPresetParser.parseAndValidate(it.readText()) }.first { it.id == "minimal_oled_cluster" }
        // Encoding and parsing again must give an equal preset.
        assertEquals(p, DashboardPresetParser.parseAndValidate(DashboardPresetParser.encodeToJson(p)))
        val page = p.pages[0]
        val w = page.widgets[0]
        // This builds a one-page copy of the preset holding only the given widgets.
        fun pageOf(vararg ws: WidgetSpec) = p.copy(pages = listOf(page.copy(widgets = ws.toList())))
        // Each case breaks one rule, from schema version and grid size through page count and
        // widget bounds to widget type and config; the index in the message names the case that
        // did not throw.
        listOf(
            p.copy(schemaVersion = 2), p.copy(grid = GridSpec(cols = 20)), p.copy(pages = emptyList()), p.copy(pages = List(9) { page }),
            pageOf(), pageOf(w.copy(x = 20, w = 5)), pageOf(w.copy(y = 12, h = 0)), pageOf(w.copy(type = "radar")),
            pageOf(w.copy(config = JsonObject(emptyMap()))),
        ).forEachIndexed { i, bad ->
            assertThrows("case $i", Exception::class.java) { DashboardPresetParser.parseAndValidate(DashboardPresetParser.encodeToJson(bad)) }
        }
        // Input one byte over 64 KiB is refused with IllegalArgumentException even though it is
        // only whitespace.
        assertThrows(IllegalArgumentException::class.java) { DashboardPresetParser.parseAndValidate(" ".repeat(64 * 1024 + 1)) }
    }
}
