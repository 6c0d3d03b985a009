/*
 * Defines the shared constants of the DashDog protocol: frame magic and size limits, message type
 * codes, telemetry group bits with their block sizes, status flag bits, and network and Bluetooth
 * endpoints. Each const val is inlined at compile time wherever it is used.
 */
package com.evberix.dashdog.protocol

object ProtocolConstants {
    const val MAGIC_BYTE_0: Byte = 'D'.code.toByte()
    const val MAGIC_BYTE_1: Byte = 'D'.code.toByte()

    const val PROTOCOL_VERSION = 1
    const val HEADER_SIZE = 16

    /**
     * A frame is never shorter than its 16-byte header, so a frame with no payload is exactly
     * header-sized.
     */
    const val MIN_FRAME_LENGTH = HEADER_SIZE
    /**
     * 65535, the largest value an unsigned 16-bit length can hold.
     */
    const val MAX_FRAME_LENGTH = 0xFFFF
    const val MAX_DASHBOARD_JSON_BYTES = 64 * 1024

    const val MSG_TELEMETRY = 0x01
    const val MSG_JSON_CONTROL = 0x02
    const val MSG_PING = 0x03
    const val MSG_PONG = 0x04

    /**
     * Each group is a distinct bit, so groups can be combined with or; ALL_GROUPS comes to 0x1F.
     */
    const val GROUP_CORE_DRIVETRAIN = 0x0001
    const val GROUP_TEMPS_FLUIDS = 0x0002
    const val GROUP_TIRES4 = 0x0004
    const val GROUP_RACE_LAP = 0x0008
    const val GROUP_TRUCK_NAV = 0x0010
    const val ALL_GROUPS = GROUP_CORE_DRIVETRAIN or GROUP_TEMPS_FLUIDS or GROUP_TIRES4 or GROUP_RACE_LAP or GROUP_TRUCK_NAV

    /**
     * Block sizes in bytes, one per group above; all five together total 192.
     */
    const val SIZE_CORE_DRIVETRAIN = 48
    const val SIZE_TEMPS_FLUIDS = 32
    const val SIZE_TIRES4 = 52
    const val SIZE_RACE_LAP = 28
    const val SIZE_TRUCK_NAV = 32

    /**
     * The flag bits run from 0 to 16, so the full set needs more than 16 bits.
     */
    const val FLAG_ENGINE_RUNNING = 1 shl 0
    const val FLAG_HEADLIGHTS_LOW = 1 shl 1
    const val FLAG_HEADLIGHTS_HIGH = 1 shl 2
    const val FLAG_LEFT_BLINKER = 1 shl 3
    const val FLAG_RIGHT_BLINKER = 1 shl 4
    const val FLAG_HAZARDS = 1 shl 5
    const val FLAG_PARKING_BRAKE = 1 shl 6
    const val FLAG_CRUISE_ACTIVE = 1 shl 7
    const val FLAG_RETARDER_ACTIVE = 1 shl 8
    const val FLAG_ABS_ACTIVE = 1 shl 9
    const val FLAG_TC_ACTIVE = 1 shl 10
    const val FLAG_PIT_LIMITER = 1 shl 11
    const val FLAG_DRS_AVAILABLE = 1 shl 12
    const val FLAG_DRS_ACTIVE = 1 shl 13
    const val FLAG_LOW_FUEL_WARN = 1 shl 14
    const val FLAG_LOW_AIR_WARN = 1 shl 15
    const val FLAG_OVERHEAT_WARN = 1 shl 16

    const val DEFAULT_TCP_PORT = 19840
    const val DEFAULT_UDP_PORT = 19841
    const val DISCOVERY_UDP_PORT = 19842
    const val WS_PATH = "/dashdog/v1"

    const val DISCOVERY_PROBE_PAYLOAD = "DASHDOG_DISCOVER_V1"

    const val BT_SERVICE_NAME = "DashDog Telemetry v1"
    const val BT_RFCOMM_UUID = "e8b5d400-7e1e-4d0a-9c2a-44415348444f"
}
