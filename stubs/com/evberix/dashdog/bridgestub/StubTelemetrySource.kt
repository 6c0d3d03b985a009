// Telemetry of the PC bridge stand-in (PcBridgeStub): a small model that changes with time, not canned
// frames. The rpm sweeps up through the gears (3 s a gear) and speed follows it, the headlights flag
// switches every 10 s, fuel burns, the car goes round a loop (lap times, position, splinePos, world
// position) and, for the truck sims, a job route counts down.
package com.evberix.dashdog.bridgestub

import com.evberix.dashdog.protocol.JobMeta
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.TelemetryFrameData
import com.evberix.dashdog.protocol.TrackBounds
import com.evberix.dashdog.protocol.TrackGeometryMessage
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class StubTelemetrySource(val sim: String) {
    private val truck = sim == "ets2" || sim == "ats"
    private val maxRpm = if (truck) 2400f else 8500f
    private val gearCount = if (truck) 12 else 6
    private val fuelCapacity = if (truck) 1200f else 100f
    private val topSpeedKmh = if (truck) 90f else 260f
    private val lapMs = 30_000L
    private val radiusX = 400f
    private val radiusZ = 250f
    private val startNs = System.nanoTime()
    private var sequence = 0L

    /** The loop the car drives, as [x, z] points (the track_geometry the bridge sends). */
    private val loop = List(64) { i -> angle(i / 64f).let { listOf(radiusX * cos(it), radiusZ * sin(it)) } }
    private val loopLengthM = loop.indices.sumOf { i ->
        val (a, b) = loop[i] to loop[(i + 1) % loop.size]
        Math.hypot((b[0] - a[0]).toDouble(), (b[1] - a[1]).toDouble())
    }.toFloat()

    /** Milliseconds since the source was made: the frames' monotonic timestamp. */
    fun elapsedMs(): Long = (System.nanoTime() - startNs) / 1_000_000

    fun sessionMeta(seq: Long): SessionMetaMessage = SessionMetaMessage(
        seq = seq,
        tsMs = System.currentTimeMillis(),
        sim = sim,
        vehicleName = if (truck) "Stub Hauler 6x4" else "Stub GT",
        trackName = "Stub Loop",
        maxRpm = maxRpm,
        shiftRpm = maxRpm * 0.92f,
        gearCount = gearCount,
        fuelCapacityL = fuelCapacity,
        trackLengthM = loopLengthM,
        job = if (truck) JobMeta(true, "Machine parts", 18_000, "Stubport", "Loopville", 14_200, 3_600) else null,
    )

    fun trackGeometry(seq: Long): TrackGeometryMessage = TrackGeometryMessage(
        seq = seq,
        tsMs = System.currentTimeMillis(),
        trackId = "stub_loop",
        trackName = "Stub Loop",
        trackLengthM = loopLengthM,
        closedLoop = true,
        sectors = listOf(0.33f, 0.66f),
        bounds = TrackBounds(-radiusX, radiusX, -radiusZ, radiusZ),
        points = loop,
    )

    /** The state at [atMs] (ms since start) as a full type-1 frame (all five groups). */
    fun next(atMs: Long = elapsedMs()): TelemetryFrameData = TelemetryFrameData().apply {
        val sec = atMs / 1000f
        msgType = ProtocolConstants.MSG_TELEMETRY
        sequence = ++this@StubTelemetrySource.sequence
        timestampMs = atMs
        groupMask = ProtocolConstants.ALL_GROUPS
        // The frame's own maxRpm, gearCount and fuelCapacity shadow the source's below, so set them first.
        maxRpm = this@StubTelemetrySource.maxRpm
        gearCount = this@StubTelemetrySource.gearCount
        fuelCapacity = this@StubTelemetrySource.fuelCapacity

        val gearPhase = (sec / 3f) % gearCount
        val sweep = gearPhase % 1f
        gear = gearPhase.toInt() + 1
        rpm = maxRpm * (0.35f + 0.6f * sweep)
        speedKmh = topSpeedKmh * (gear - 1 + sweep) / gearCount
        throttle = (65535 * (0.4f + 0.6f * sweep)).toInt()
        brake = if (sweep < 0.05f) 30_000 else 0
        turboBar = 1.6f * sweep
        gLong = 0.3f * (1f - sweep)
        flags = ProtocolConstants.FLAG_ENGINE_RUNNING or
            (if ((atMs / 10_000) % 2 == 1L) ProtocolConstants.FLAG_HEADLIGHTS_LOW else 0) or
            (if (truck) ProtocolConstants.FLAG_CRUISE_ACTIVE else 0)

        fuelLiters = (fuelCapacity * 0.8f - sec * 0.05f).coerceAtLeast(0f)
        fuelRangeKm = fuelLiters * (if (truck) 3f else 5f)
        waterTempC = 80f + 10f * sweep
        oilTempC = 90f + 8f * sweep
        oilPressureBar = 2f + 3f * sweep
        airPressurePsi = 110f + 10f * sin(sec)
        batteryVoltage = if (truck) 27.6f else 13.8f

        for (i in 0 until 4) {
            tireTempC[i] = 80f + 5f * i + 5f * sweep
            tirePressurePsi[i] = 26f + 0.5f * i
            brakeTempC[i] = 300f + 100f * sweep
            tireWearPct[i] = 2 + i
        }

        val lapIndex = atMs / lapMs
        lap = (lapIndex % 10).toInt() + 1
        totalLaps = 10
        position = 3
        totalCars = 12
        currentLapMs = (atMs % lapMs).toInt()
        lastLapMs = if (lapIndex > 0) lapMs.toInt() else -1
        bestLapMs = lastLapMs
        deltaMs = (400 * sin(sec / 2f)).toInt()
        splinePos = currentLapMs / lapMs.toFloat()

        val a = angle(splinePos)
        worldX = radiusX * cos(a)
        worldZ = radiusZ * sin(a)
        headingRad = atan2(radiusZ * cos(a), -radiusX * sin(a))
        navDistMeters = if (truck) (120_000L - atMs / 10).coerceAtLeast(0) else 0
        navTimeSec = navDistMeters / 22
        speedLimitKmh = if (truck) 80 else 0
        cruiseTargetKmh = if (truck) 80 else 0
        avgWearPct = 3
    }

    private fun angle(fraction: Float): Float = (2 * PI * fraction).toFloat()
}
