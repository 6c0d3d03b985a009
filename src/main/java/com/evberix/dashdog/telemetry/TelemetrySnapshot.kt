/*
 * Holds one mutable set of vehicle and session telemetry values that is updated in place rather
 * than reallocated. Incoming frames are merged group by group through
 * applyFramePreservingOtherGroups. copyFrom mirrors every field of another instance into this one,
 * and reset returns each field to its declared starting value. The three session fields are
 * written only by copyFrom and reset, never from a frame.
 */
package com.evberix.dashdog.telemetry

import com.evberix.dashdog.protocol.TelemetryFrameData

class TelemetrySnapshot {
    var sequence: Long = 0L
    var timestampMs: Long = 0L

    var speedKmh: Float = 0f
    var rpm: Float = 0f
    var maxRpm: Float = 8000f
    var gear: Int = 0
    var gearCount: Int = 6
    var throttle01: Float = 0f
    var brake01: Float = 0f
    var clutch01: Float = 0f
    var steerNorm: Float = 0f
    var turboBar: Float = 0f
    var gLat: Float = 0f
    var gLong: Float = 0f
    var flags: Int = 0

    var fuelLiters: Float = 0f
    var fuelCapacity: Float = 100f
    var fuelRangeKm: Float = 0f
    var waterTempC: Float = 0f
    var oilTempC: Float = 0f
    var oilPressureBar: Float = 0f
    var airPressurePsi: Float = 0f
    var batteryVoltage: Float = 0f

    /**
     * The four-element arrays are val, so their contents are overwritten in place and each
     * instance keeps its own arrays. Every loop over them assumes exactly four entries.
     */
    val tireTempC: FloatArray = FloatArray(4)
    val tirePressurePsi: FloatArray = FloatArray(4)
    val brakeTempC: FloatArray = FloatArray(4)
    val tireWearPct: IntArray = IntArray(4)

    var lap: Int = 0
    var totalLaps: Int = 0
    var position: Int = 0
    var totalCars: Int = 0
    /**
     * -1 is both the declared default and the reset value for the three lap-time fields, which
     * sets it apart from any time of zero or more milliseconds.
     */
    var currentLapMs: Int = -1
    var bestLapMs: Int = -1
    var lastLapMs: Int = -1
    var deltaMs: Int = 0
    var splinePos: Float = 0f
    var worldX: Float = 0f
    var worldY: Float = 0f
    var worldZ: Float = 0f
    var headingRad: Float = 0f

    var navDistMeters: Long = 0L
    var navTimeSec: Long = 0L
    var speedLimitKmh: Int = 0
    var cruiseTargetKmh: Int = 0
    var retarderLevel: Int = 0
    var avgWearPct: Int = 0
    var sessionMaxSpeedKmh: Float = 0f
    var sessionDistanceKm: Float = 0f
    var sessionBestLapMs: Int = -1

    /**
     * Returns true when any bit of flagMask is set in flags, not only when all are set: with flags
     * 0b0100, a mask of 0b0110 returns true.
     */
    fun hasFlag(flagMask: Int): Boolean = (flags and flagMask) != 0

    fun copyFrom(src: TelemetrySnapshot) {
        sequence = src.sequence
        timestampMs = src.timestampMs
        speedKmh = src.speedKmh
        rpm = src.rpm
        maxRpm = src.maxRpm
        gear = src.gear
        gearCount = src.gearCount
        throttle01 = src.throttle01
        brake01 = src.brake01
        clutch01 = src.clutch01
        steerNorm = src.steerNorm
        turboBar = src.turboBar
        gLat = src.gLat
        gLong = src.gLong
        flags = src.flags
        fuelLiters = src.fuelLiters
        fuelCapacity = src.fuelCapacity
        fuelRangeKm = src.fuelRangeKm
        waterTempC = src.waterTempC
        oilTempC = src.oilTempC
        oilPressureBar = src.oilPressureBar
        airPressurePsi = src.airPressurePsi
        batteryVoltage = src.batteryVoltage
        // Copies element by element instead of assigning the arrays, which are val, so this
        // instance never shares array storage with src.
        for (i in 0 until 4) {
            tireTempC[i] = src.tireTempC[i]
            tirePressurePsi[i] = src.tirePressurePsi[i]
            brakeTempC[i] = src.brakeTempC[i]
            tireWearPct[i] = src.tireWearPct[i]
        }
        lap = src.lap
        totalLaps = src.totalLaps
        position = src.position
        totalCars = src.totalCars
        currentLapMs = src.currentLapMs
        bestLapMs = src.bestLapMs
        lastLapMs = src.lastLapMs
        deltaMs = src.deltaMs
        splinePos = src.splinePos
        worldX = src.worldX
        worldY = src.worldY
        worldZ = src.worldZ
        headingRad = src.headingRad
        navDistMeters = src.navDistMeters
        navTimeSec = src.navTimeSec
        speedLimitKmh = src.speedLimitKmh
        cruiseTargetKmh = src.cruiseTargetKmh
        retarderLevel = src.retarderLevel
        avgWearPct = src.avgWearPct
        sessionMaxSpeedKmh = src.sessionMaxSpeedKmh
        sessionDistanceKm = src.sessionDistanceKm
        sessionBestLapMs = src.sessionBestLapMs
    }

    /** Copies only the groups whose bit is set in the frame's group mask; other groups keep their values. */
    fun applyFramePreservingOtherGroups(frame: TelemetryFrameData) {
        // Sequence and timestamp are taken from every frame, so even a mask of 0 advances them
        // while all other fields stay unchanged.
        sequence = frame.sequence
        timestampMs = frame.timestampMs
        // Bits 1, 2, 4, 8 and 0x10 each select one group below. A mask of 0x05, for example,
        // updates only the driving inputs and the per-wheel arrays.
        val mask = frame.groupMask

        if ((mask and 1) != 0) {
            speedKmh = frame.speedKmh
            rpm = frame.rpm
            // maxRpm and gearCount are replaced only by positive values, so a frame carrying 0
            // keeps the previous value, which starts at 8000 and 6.
            if (frame.maxRpm > 0f) maxRpm = frame.maxRpm
            gear = frame.gear
            if (frame.gearCount > 0) gearCount = frame.gearCount
            // Raw pedal values are divided by 65535 and clamped to 0..1: 32768 gives about 0.5,
            // and anything above 65535 gives 1.
            throttle01 = (frame.throttle / 65535f).coerceIn(0f, 1f)
            brake01 = (frame.brake / 65535f).coerceIn(0f, 1f)
            clutch01 = (frame.clutch / 65535f).coerceIn(0f, 1f)
            // Steering is divided by 32767 and clamped to -1..1, so a raw -32768 would come out
            // slightly below -1 and is clamped to -1.
            steerNorm = (frame.steer / 32767f).coerceIn(-1f, 1f)
            turboBar = frame.turboBar
            gLat = frame.gLat
            gLong = frame.gLong
            flags = frame.flags
        }

        if ((mask and 2) != 0) {
            fuelLiters = frame.fuelLiters
            fuelCapacity = frame.fuelCapacity
            fuelRangeKm = frame.fuelRangeKm
            waterTempC = frame.waterTempC
            oilTempC = frame.oilTempC
            oilPressureBar = frame.oilPressureBar
            airPressurePsi = frame.airPressurePsi
            batteryVoltage = frame.batteryVoltage
        }

        if ((mask and 4) != 0) {
            // Reads indices 0 to 3 of each frame array, so those arrays must hold at least four
            // entries or the loop throws.
            for (i in 0 until 4) {
                tireTempC[i] = frame.tireTempC[i]
                tirePressurePsi[i] = frame.tirePressurePsi[i]
                brakeTempC[i] = frame.brakeTempC[i]
                tireWearPct[i] = frame.tireWearPct[i]
            }
        }

        if ((mask and 8) != 0) {
            lap = frame.lap
            totalLaps = frame.totalLaps
            position = frame.position
            totalCars = frame.totalCars
            currentLapMs = frame.currentLapMs
            bestLapMs = frame.bestLapMs
            lastLapMs = frame.lastLapMs
            deltaMs = frame.deltaMs
            splinePos = frame.splinePos
        }

        if ((mask and 0x10) != 0) {
            worldX = frame.worldX
            worldY = frame.worldY
            worldZ = frame.worldZ
            headingRad = frame.headingRad
            navDistMeters = frame.navDistMeters
            navTimeSec = frame.navTimeSec
            speedLimitKmh = frame.speedLimitKmh
            cruiseTargetKmh = frame.cruiseTargetKmh
            retarderLevel = frame.retarderLevel
            avgWearPct = frame.avgWearPct
        }
    }

    /**
     * Restores exactly the initial values of the field declarations, including 8000 for maxRpm, 6
     * gears, a fuel capacity of 100 and -1 lap times. The arrays are zero-filled in place rather
     * than replaced.
     */
    fun reset() {
        sequence = 0L
        timestampMs = 0L
        speedKmh = 0f
        rpm = 0f
        maxRpm = 8000f
        gear = 0
        gearCount = 6
        throttle01 = 0f
        brake01 = 0f
        clutch01 = 0f
        steerNorm = 0f
        turboBar = 0f
        gLat = 0f
        gLong = 0f
        flags = 0
        fuelLiters = 0f
        fuelCapacity = 100f
        fuelRangeKm = 0f
        waterTempC = 0f
        oilTempC = 0f
        oilPressureBar = 0f
        airPressurePsi = 0f
        batteryVoltage = 0f
        tireTempC.fill(0f)
        tirePressurePsi.fill(0f)
        brakeTempC.fill(0f)
        tireWearPct.fill(0)
        lap = 0
        totalLaps = 0
        position = 0
        totalCars = 0
        currentLapMs = -1
        bestLapMs = -1
        lastLapMs = -1
        deltaMs = 0
        splinePos = 0f
        worldX = 0f
        worldY = 0f
        worldZ = 0f
        headingRad = 0f
        navDistMeters = 0L
        navTimeSec = 0L
        speedLimitKmh = 0
        cruiseTargetKmh = 0
        retarderLevel = 0
        avgWearPct = 0
        // Session fields are cleared here as well, which is the only place besides copyFrom that
        // changes them.
        sessionMaxSpeedKmh = 0f
        sessionDistanceKm = 0f
        sessionBestLapMs = -1
    }
}
