/*
 * Holds one telemetry frame as mutable fields: a header, five field groups, and the offset and
 * length of a JSON slice. reset returns every field to its declared default so an instance can be
 * reused. copyFrom merges another frame into this one. It always copies the header, but copies a
 * group only when that group's bit is set in the source's groupMask. Repeated merges therefore
 * keep the latest value seen for each group, even across frames that carry only some groups.
 */
package com.evberix.dashdog.protocol

class TelemetryFrameData {
    var version: Int = 1
    var msgType: Int = 0
    var sequence: Long = 0
    var timestampMs: Long = 0
    /**
     * Bit set tested against the ProtocolConstants group flags; copyFrom reads the source's mask
     * to decide which groups to copy.
     */
    var groupMask: Int = 0

    // Group 0: Vehicle Core
    var speedKmh: Float = 0f
    var rpm: Float = 0f
    var maxRpm: Float = 0f
    var gear: Int = 0
    var gearCount: Int = 0
    var throttle: Int = 0
    var brake: Int = 0
    var clutch: Int = 0
    var steer: Int = 0
    var reserved0: Int = 0
    var turboBar: Float = 0f
    var gLat: Float = 0f
    var gLong: Float = 0f
    var flags: Int = 0

    // Group 1: Chassis & Consumables
    var fuelLiters: Float = 0f
    var fuelCapacity: Float = 0f
    var fuelRangeKm: Float = 0f
    var waterTempC: Float = 0f
    var oilTempC: Float = 0f
    var oilPressureBar: Float = 0f
    var airPressurePsi: Float = 0f
    var batteryVoltage: Float = 0f

    // Group 2: Advanced Components
    val tireTempC = FloatArray(4)
    val tirePressurePsi = FloatArray(4)
    val brakeTempC = FloatArray(4)
    val tireWearPct = IntArray(4)

    // Group 3: Race Context
    var lap: Int = 0
    var totalLaps: Int = 0
    var position: Int = 0
    var totalCars: Int = 0
    var raceReserved: Int = 0
    /**
     * Lap times default to -1 rather than 0, and reset restores -1, so code reading them can tell
     * an unset value from a real zero.
     */
    var currentLapMs: Int = -1
    var bestLapMs: Int = -1
    var lastLapMs: Int = -1
    var deltaMs: Int = 0
    var splinePos: Float = 0f

    // Group 4: Nav & Cruise
    var worldX: Float = 0f
    var worldY: Float = 0f
    var worldZ: Float = 0f
    var headingRad: Float = 0f
    var navDistMeters: Long = 0
    var navTimeSec: Long = 0
    var speedLimitKmh: Int = 0
    var cruiseTargetKmh: Int = 0
    var retarderLevel: Int = 0
    var avgWearPct: Int = 0         // 平均磨损百分比
    var navReserved: Long = 0

    // JSON payload slice coordinates
    var jsonPayloadOffset: Int = 0
    var jsonPayloadLength: Int = 0

    /**
     * Restores each field to its declared initializer, including version 1 and the -1 lap times; a
     * field added to the class must also be added here or it survives reuse.
     */
    fun reset() {
        version = 1; msgType = 0; sequence = 0; timestampMs = 0; groupMask = 0
        speedKmh = 0f; rpm = 0f; maxRpm = 0f; gear = 0; gearCount = 0
        throttle = 0; brake = 0; clutch = 0; steer = 0; reserved0 = 0
        turboBar = 0f; gLat = 0f; gLong = 0f; flags = 0
        fuelLiters = 0f; fuelCapacity = 0f; fuelRangeKm = 0f
        waterTempC = 0f; oilTempC = 0f; oilPressureBar = 0f
        airPressurePsi = 0f; batteryVoltage = 0f
        tireTempC.fill(0f); tirePressurePsi.fill(0f)
        brakeTempC.fill(0f); tireWearPct.fill(0)
        lap = 0; totalLaps = 0; position = 0; totalCars = 0
        raceReserved = 0; currentLapMs = -1; bestLapMs = -1; lastLapMs = -1; deltaMs = 0; splinePos = 0f
        worldX = 0f; worldY = 0f; worldZ = 0f; headingRad = 0f
        navDistMeters = 0; navTimeSec = 0; navReserved = 0
        speedLimitKmh = 0; cruiseTargetKmh = 0; retarderLevel = 0; avgWearPct = 0
        jsonPayloadOffset = 0; jsonPayloadLength = 0
    }

    /** 将 src 中掩码置位的字段组拷贝到 this，未置位的字段组保留 this 的当前值 */
    fun copyFrom(src: TelemetryFrameData) {
        // The header, groupMask included, is overwritten unconditionally, so after a merge
        // groupMask names only the source's groups. For example, if this frame holds core values
        // and src's mask has only the race bit, the core values stay but groupMask now shows only
        // the race bit.
        version = src.version
        msgType = src.msgType
        sequence = src.sequence
        timestampMs = src.timestampMs
        groupMask = src.groupMask

        if (src.groupMask and ProtocolConstants.GROUP_CORE_DRIVETRAIN != 0) {
            speedKmh = src.speedKmh; rpm = src.rpm; maxRpm = src.maxRpm
            gear = src.gear; gearCount = src.gearCount
            throttle = src.throttle; brake = src.brake; clutch = src.clutch
            steer = src.steer; reserved0 = src.reserved0
            turboBar = src.turboBar; gLat = src.gLat; gLong = src.gLong; flags = src.flags
        }
        if (src.groupMask and ProtocolConstants.GROUP_TEMPS_FLUIDS != 0) {
            fuelLiters = src.fuelLiters; fuelCapacity = src.fuelCapacity; fuelRangeKm = src.fuelRangeKm
            waterTempC = src.waterTempC; oilTempC = src.oilTempC; oilPressureBar = src.oilPressureBar
            airPressurePsi = src.airPressurePsi; batteryVoltage = src.batteryVoltage
        }
        if (src.groupMask and ProtocolConstants.GROUP_TIRES4 != 0) {
            // The fixed bound of 4 matches the array sizes set above.
            for (i in 0 until 4) {
                tireTempC[i] = src.tireTempC[i]; tirePressurePsi[i] = src.tirePressurePsi[i]
                brakeTempC[i] = src.brakeTempC[i]; tireWearPct[i] = src.tireWearPct[i]
            }
        }
        if (src.groupMask and ProtocolConstants.GROUP_RACE_LAP != 0) {
            lap = src.lap; totalLaps = src.totalLaps
            position = src.position; totalCars = src.totalCars; raceReserved = src.raceReserved
            currentLapMs = src.currentLapMs; bestLapMs = src.bestLapMs; lastLapMs = src.lastLapMs
            deltaMs = src.deltaMs; splinePos = src.splinePos
        }
        if (src.groupMask and ProtocolConstants.GROUP_TRUCK_NAV != 0) {
            worldX = src.worldX; worldY = src.worldY; worldZ = src.worldZ; headingRad = src.headingRad
            navDistMeters = src.navDistMeters; navTimeSec = src.navTimeSec
            speedLimitKmh = src.speedLimitKmh; cruiseTargetKmh = src.cruiseTargetKmh
            retarderLevel = src.retarderLevel; avgWearPct = src.avgWearPct
            navReserved = src.navReserved
        }
        // 注意：不拷贝 jsonPayloadOffset/Length
    }
}
