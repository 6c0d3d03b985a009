/*
 * Runs a background coroutine that writes synthetic telemetry into a TelemetryStore for one of two
 * demo profiles. start cancels any running ticker, resets the toggle fields to the profile's
 * defaults and publishes session metadata. For GT3 it also publishes a generated circuit, while
 * the truck clears the geometry. It then launches a loop that advances simTimeSec by a clamped
 * frame delta about every 16 ms and commits one snapshot per step. Each snapshot value is computed
 * from simTimeSec and the toggle fields, so only seq and the clock carry over between frames.
 * handleAction flips those toggle fields by action id, and the next frame picks up the change.
 */
package com.evberix.dashdog.telemetry

import com.evberix.dashdog.protocol.JobMeta
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.TrackBounds
import com.evberix.dashdog.protocol.TrackGeometryMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Фоновый генератор телеметрии для демо-режима: рейс грузовика ETS2 и заезд по трассе GT3.
 */
class DemoTelemetrySimulator(
    private val store: TelemetryStore,
    private val scope: CoroutineScope,
) {
    /**
     * Handle of the running loop, null after stop; cancelling it ends the loop at its next
     * isActive check or delay.
     */
    private var tickerJob: Job? = null
    private var activeProfile = DemoProfile.TRUCK
    /**
     * Simulated seconds since the last start; both step functions use it as their only time
     * source.
     */
    private var simTimeSec = 0f
    /**
     * Snapshot counter, raised once per committed frame and not reset by start, so it keeps rising
     * across profile switches.
     */
    private var seq = 1L

    /**
     * Toggle state written by handleAction and read on the next frame; resetInteractiveDefaults
     * restores it on every start.
     */
    private var engineRunning = true
    private var cruiseActive = true
    private var headlightsLow = false
    private var headlightsHigh = false
    private var leftBlinker = false
    private var rightBlinker = false
    private var hazards = false
    private var parkingBrake = false
    private var wipersActive = false
    private var axleLift = false
    /**
     * Retarder step, kept in 0..5 by handleAction; each step lowers the truck's mid-route target
     * by 5 km/h, and any step above 0 counts as braking.
     */
    private var retarderLevel = 0
    private var pitLimiter = false
    private var drsActive = false

    fun start(profile: DemoProfile) {
        // Cancels any previous ticker before the shared fields are reset for the new profile.
        stop()
        activeProfile = profile
        simTimeSec = 0f
        // Defaults and metadata are set before the loop launches, so the first frame already sees
        // the new profile's state.
        resetInteractiveDefaults(profile)
        publishMetadata(profile)
        tickerJob = scope.launch {
            var lastNs = System.nanoTime()
            while (isActive) {
                val nowNs = System.nanoTime()
                // Wall-clock delta clamped to 1–50 ms: a 200 ms stall advances simulated time by
                // only 0.05 s, and a zero delta still moves it by 0.001 s.
                val dt = ((nowNs - lastNs) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
                lastNs = nowNs
                simTimeSec += dt
                stepFrame(dt)
                // About 60 frames per second; delay is also a suspension point where cancellation
                // from stop() takes effect.
                delay(16L)
            }
        }
    }

    fun stop() {
        tickerJob?.cancel()
        tickerJob = null
    }

    /**
     * Unknown ids match no branch and change nothing; most branches are plain toggles.
     */
    fun handleAction(actionId: String) {
        when (actionId) {
            "engine_start_stop" -> engineRunning = !engineRunning
            "lights_cycle" -> headlightsLow = !headlightsLow
            "high_beam_toggle" -> headlightsHigh = !headlightsHigh
            "blinker_left" -> {
                leftBlinker = !leftBlinker
                // Turning one blinker on clears the other; turning it off leaves the other
                // unchanged.
                if (leftBlinker) rightBlinker = false
            }
            "blinker_right" -> {
                rightBlinker = !rightBlinker
                if (rightBlinker) leftBlinker = false
            }
            "hazards_toggle" -> hazards = !hazards
            "parking_brake_toggle" -> parkingBrake = !parkingBrake
            "wipers_cycle" -> wipersActive = !wipersActive
            "axle_lift_toggle" -> axleLift = !axleLift
            "cruise_toggle" -> cruiseActive = !cruiseActive
            "retarder_increase" -> retarderLevel = (retarderLevel + 1).coerceAtMost(5)
            "retarder_decrease" -> retarderLevel = (retarderLevel - 1).coerceAtLeast(0)
            "pit_limiter_toggle" -> pitLimiter = !pitLimiter
            "drs_activate" -> drsActive = !drsActive
        }
    }

    /**
     * The two profiles differ only in cruiseActive, which starts on for the truck and off for GT3.
     */
    private fun resetInteractiveDefaults(profile: DemoProfile) {
        engineRunning = true
        headlightsLow = false
        headlightsHigh = false
        leftBlinker = false
        rightBlinker = false
        hazards = false
        parkingBrake = false
        wipersActive = false
        axleLift = false
        when (profile) {
            DemoProfile.TRUCK -> {
                cruiseActive = true
                retarderLevel = 0
                pitLimiter = false
                drsActive = false
            }
            DemoProfile.GT3 -> {
                cruiseActive = false
                retarderLevel = 0
                pitLimiter = false
                drsActive = false
            }
        }
    }

    /**
     * The truck sends null geometry and then session meta with a job; GT3 sends meta with a track
     * length and a null job, then the generated circuit.
     */
    private fun publishMetadata(profile: DemoProfile) {
        when (profile) {
            DemoProfile.TRUCK -> {
                store.updateTrackGeometry(null)
                store.updateSessionMeta(
                    SessionMetaMessage(
                        sim = "demo_ets2",
                        vehicleName = "Euro Hauler 540 4x2",
                        trackName = "Rotterdam - Munich Corridor",
                        maxRpm = 2400f,
                        shiftRpm = 1950f,
                        gearCount = 12,
                        fuelCapacityL = 1200f,
                        job = JobMeta(
                            active = true,
                            cargo = "Medical Equipment",
                            income = 14200,
                            sourceCity = "Rotterdam",
                            destinationCity = "Munich",
                            cargoMassKg = 28450,
                            deadlineSec = 3600,
                        ),
                    )
                )
            }
            DemoProfile.GT3 -> {
                store.updateSessionMeta(
                    SessionMetaMessage(
                        sim = "demo_ac",
                        vehicleName = "EB-GT3 Prototype",
                        trackName = "Monza Endurance Circuit",
                        maxRpm = 8500f,
                        shiftRpm = 7850f,
                        gearCount = 6,
                        fuelCapacityL = 100f,
                        trackLengthM = 5793f,
                        job = null,
                    )
                )
                store.updateTrackGeometry(buildDemoCircuit())
            }
        }
    }

    /**
     * Dispatches one frame to the active profile's step; both compute their values from
     * simTimeSec.
     */
    private fun stepFrame(dt: Float) {
        when (activeProfile) {
            DemoProfile.TRUCK -> stepTruckFrame()
            DemoProfile.GT3 -> stepGt3Frame(dt)
        }
    }

    private fun stepTruckFrame() {
        val t = simTimeSec
        val routeDurationSec = 28f
        // Position in a repeating 28 s route cycle, 0..1; at t = 35 s it is (35 % 28) / 28 = 0.25.
        val routeT = (t % routeDurationSec) / routeDurationSec
        // Target km/h: 0 when stopped, about 85 on cruise, else a 20→88 ramp over the first 35%, a
        // middle stretch slowed 5 km/h per retarder step, then 88→20 over the last 25%; routeT
        // 0.875 gives 88 - 0.5 × 68 = 54.
        val speedTarget = when {
            !engineRunning || parkingBrake -> 0f
            cruiseActive -> 85f + sin(t * 0.28f) * 3.5f
            routeT < 0.35f -> (routeT / 0.35f * 68f) + 20f
            routeT < 0.75f -> 88f - (retarderLevel * 5f) + sin(t * 0.6f) * 4f
            else -> 88f - ((routeT - 0.75f) / 0.25f * 68f)
        }.coerceIn(0f, 105f)

        // Speed bands skip odd gears below 10; gear 0 marks stopped or engine off and selects idle
        // rpm below.
        val gear = when {
            !engineRunning || speedTarget < 1f -> 0
            speedTarget < 12f -> 2
            speedTarget < 22f -> 4
            speedTarget < 34f -> 6
            speedTarget < 48f -> 8
            speedTarget < 64f -> 10
            speedTarget < 78f -> 11
            else -> 12
        }
        val gearCount = 12

        // Within each 16 km/h window rpm climbs from 950; at 85 km/h the band is (85 % 16) / 16 =
        // 0.3125, giving 950 + 256 = 1206 plus a ±45 wobble.
        val rpm = when {
            !engineRunning -> 0f
            gear == 0 -> 620f
            else -> {
                val band = (speedTarget % 16f) / 16f
                (950f + band * 820f + sin(t * 1.4f) * 45f).coerceIn(650f, 2280f)
            }
        }

        // Braking covers the last quarter of the cycle when cruise is off, and every frame while
        // the retarder is engaged, even on cruise.
        val braking = (!cruiseActive && routeT >= 0.75f) || retarderLevel > 0
        // Otherwise 0.45 ± 0.35, so after the lower clamp throttle moves between 0.15 and 0.8.
        val throttle = if (!engineRunning || parkingBrake || braking) 0f else {
            (0.45f + sin(t * 0.5f) * 0.35f).coerceIn(0.15f, 0.92f)
        }
        // A set parking brake suppresses the pedal value even in the braking phase.
        val brake = if (braking && !parkingBrake) 0.38f else 0f
        // Blink phase flips every 1 / 1.6 = 0.625 simulated seconds; hazards drive both blinker
        // flags with it.
        val blinkOn = ((t * 1.6f).toInt() % 2) == 0

        // Битовые флаги состояния
        var flags = 0
        if (engineRunning) flags = flags or ProtocolConstants.FLAG_ENGINE_RUNNING
        if (headlightsLow) flags = flags or ProtocolConstants.FLAG_HEADLIGHTS_LOW
        if (headlightsHigh) flags = flags or ProtocolConstants.FLAG_HEADLIGHTS_HIGH
        if ((leftBlinker || hazards) && blinkOn) flags = flags or ProtocolConstants.FLAG_LEFT_BLINKER
        if ((rightBlinker || hazards) && blinkOn) flags = flags or ProtocolConstants.FLAG_RIGHT_BLINKER
        if (hazards) flags = flags or ProtocolConstants.FLAG_HAZARDS
        if (parkingBrake) flags = flags or ProtocolConstants.FLAG_PARKING_BRAKE
        // Cruise is reported only with the engine running and the parking brake released, the same
        // cases in which the speed branch uses cruise.
        if (cruiseActive && engineRunning && !parkingBrake) flags = flags or ProtocolConstants.FLAG_CRUISE_ACTIVE
        if (retarderLevel > 0) flags = flags or ProtocolConstants.FLAG_RETARDER_ACTIVE

        // Counts down from 184.5 km at 23.5 m/s with a 1200 m floor; ETA divides by 22 m/s, so t =
        // 100 s gives 182150 m and 8279 s.
        val routeDistanceM = (184500L - (t * 23.5f).toLong()).coerceAtLeast(1200L)
        val etaSec = (routeDistanceM / 22L).coerceAtLeast(60L)
        // Drains 0.08 L per simulated second from 740 L, stopping at 120 L.
        val fuelLiters = (740f - t * 0.08f).coerceAtLeast(120f)

        store.commitSnapshot { target ->
            target.sequence = seq++
            target.timestampMs = (t * 1000f).toLong()
            target.speedKmh = speedTarget
            target.rpm = rpm
            target.maxRpm = 2400f
            target.gear = gear
            target.gearCount = gearCount
            target.throttle01 = throttle
            target.brake01 = brake
            target.clutch01 = 0f
            target.steerNorm = sin(t * 0.35f) * 0.14f
            target.turboBar = if (engineRunning) 0.35f + throttle * 1.75f else 0f
            target.gLat = sin(t * 0.35f) * 0.15f
            target.gLong = if (braking) -0.25f else 0.22f * throttle
            target.flags = flags
            target.fuelLiters = fuelLiters
            target.fuelCapacity = 1200f
            // 2.85 km per litre, e.g. 740 L gives 2109 km.
            target.fuelRangeKm = (fuelLiters * 2.85f)
            target.waterTempC = 86f + sin(t * 0.15f) * 2.5f
            target.oilTempC = 94f + sin(t * 0.1f) * 2f
            // Rises from 3.8 bar toward 5.4 bar as rpm approaches 2400.
            target.oilPressureBar = if (engineRunning) 3.8f + (rpm / 2400f) * 1.6f else 0f
            target.airPressurePsi = 118f + sin(t * 0.4f) * 3f
            target.batteryVoltage = if (engineRunning) 27.8f else 24.4f
            target.navDistMeters = routeDistanceM
            target.navTimeSec = etaSec
            // The limit drops from 90 to 80 for the last 40% of the route cycle.
            target.speedLimitKmh = if (routeT > 0.6f) 80 else 90
            target.cruiseTargetKmh = if (cruiseActive) 85 else 0
            target.retarderLevel = retarderLevel
            target.avgWearPct = 4
        }
    }

    private fun stepGt3Frame(dt: Float) {
        val t = simTimeSec
        val lapDurationSec = 36f
        // Position in a 36 s lap, capped below 1 so splinePos stays in [0, 1).
        val lapT = ((t % lapDurationSec) / lapDurationSec).coerceIn(0f, 0.9999f)
        // Four sine periods per lap; this -1..1 wave drives speed, throttle, braking and flags.
        val cornerPhase = sin(lapT * 2f * PI.toFloat() * 4f)
        // 175 ± 92 plus a ±22 two-period term spans at most 61..289 before the 78..278 clamp; lapT
        // 0 gives 175 + 0 + 22 = 197.
        val baseSpeed = 175f + cornerPhase * 92f + cos(lapT * 2f * PI.toFloat() * 2f) * 22f
        val speedTarget = when {
            !engineRunning -> 0f
            // The limiter pins 60 km/h, below the 78 floor of the normal branch.
            pitLimiter -> 60f
            else -> baseSpeed.coerceIn(78f, 278f)
        }

        val gear = when {
            !engineRunning -> 0
            speedTarget < 95f -> 2
            speedTarget < 138f -> 3
            speedTarget < 182f -> 4
            speedTarget < 228f -> 5
            else -> 6
        }
        // Per-gear speed window for the rpm map: gearLow is where it starts and gearSpan is its
        // width.
        val gearLow = when (gear) {
            2 -> 68f
            3 -> 95f
            4 -> 138f
            5 -> 182f
            6 -> 228f
            else -> 0f
        }
        val gearSpan = when (gear) {
            2 -> 32f
            3 -> 45f
            4 -> 48f
            5 -> 50f
            6 -> 58f
            else -> 100f
        }
        // rpm rises from 4600 by up to 1.04 × 3880, capped at 8485; 160 km/h in gear 4 gives (160
        // - 138) / 48 = 0.458 and about 6378 rpm.
        val rpm = when {
            !engineRunning -> 0f
            pitLimiter -> 5400f
            else -> (4600f + ((speedTarget - gearLow) / gearSpan).coerceIn(0f, 1.04f) * 3880f)
                .coerceIn(2200f, 8485f)
        }

        // Braking needs the deep trough of the corner wave (below -0.35) and a negative value of
        // the same wave shifted by 0.5 rad.
        val braking = cornerPhase < -0.35f && sin(lapT * 2f * PI.toFloat() * 4f + 0.5f) < 0f
        // When not braking, 0.72 + 0.28 × cornerPhase ranges 0.44..1.
        val throttle = if (!engineRunning) 0.05f else {
            if (braking) 0.05f else (0.72f + cornerPhase * 0.28f).coerceIn(0.2f, 1f)
        }
        // Brake grows with corner depth: cornerPhase -1 gives 0.55 + 0.35 = 0.9.
        val brake = if (braking) (0.55f + abs(cornerPhase) * 0.35f).coerceIn(0f, 0.95f) else 0f

        // Битовые флаги состояния
        var flags = 0
        if (engineRunning) flags = flags or ProtocolConstants.FLAG_ENGINE_RUNNING
        if (headlightsLow) flags = flags or ProtocolConstants.FLAG_HEADLIGHTS_LOW
        if (headlightsHigh) flags = flags or ProtocolConstants.FLAG_HEADLIGHTS_HIGH
        if (pitLimiter) flags = flags or ProtocolConstants.FLAG_PIT_LIMITER
        // DRS shows when toggled on or above 245 km/h off the brakes; availability needs only 210
        // km/h.
        if (drsActive || (speedTarget > 245f && !braking)) {
            flags = flags or ProtocolConstants.FLAG_DRS_ACTIVE
        }
        if (speedTarget > 210f) flags = flags or ProtocolConstants.FLAG_DRS_AVAILABLE
        // brake > 0.78 needs |cornerPhase| above about 0.657.
        if (braking && brake > 0.78f) flags = flags or ProtocolConstants.FLAG_ABS_ACTIVE

        // Lap starts at 1 and steps every 36 s; last and best lap times are fixed values.
        val lap = 1 + (t / lapDurationSec).toInt()
        val lastLapMs = 102980
        val bestLapMs = 102450
        val currentLapMs = ((t % lapDurationSec) * 1000f).toInt()
        // The delta swings ±420 ms three times per lap.
        val deltaMs = (sin(lapT * 2f * PI.toFloat() * 3f) * 420f).toInt()

        store.commitSnapshot { target ->
            target.sequence = seq++
            target.timestampMs = (t * 1000f).toLong()
            target.speedKmh = speedTarget
            target.rpm = rpm
            target.maxRpm = 8500f
            target.gear = gear
            target.gearCount = 6
            target.throttle01 = throttle
            target.brake01 = brake
            target.clutch01 = 0f
            // Steering and lateral g use the cosine of the corner wave, peaking where cornerPhase
            // crosses zero.
            target.steerNorm = cos(lapT * 2f * PI.toFloat() * 4f) * 0.55f
            target.turboBar = if (engineRunning) 0.25f + throttle * 1.45f else 0f
            target.gLat = cos(lapT * 2f * PI.toFloat() * 4f) * 1.85f
            target.gLong = if (braking) -2.1f else 0.85f * throttle
            target.flags = flags
            target.fuelLiters = (62.4f - t * 0.04f).coerceAtLeast(8f)
            target.fuelCapacity = 100f
            // Reads back the fuel just written, so range is 2.2 km per current litre.
            target.fuelRangeKm = target.fuelLiters * 2.2f
            target.waterTempC = 91f + sin(t * 0.3f) * 2f
            target.oilTempC = 106f + sin(t * 0.2f) * 2.5f
            target.oilPressureBar = 5.4f
            target.airPressurePsi = 0f
            target.batteryVoltage = 13.8f
            target.tireTempC[0] = 88f + sin(t * 0.4f) * 4f
            target.tireTempC[1] = 91f + cos(t * 0.4f) * 4f
            target.tireTempC[2] = 84f + sin(t * 0.3f) * 3f
            target.tireTempC[3] = 86f + cos(t * 0.3f) * 3f
            target.tirePressurePsi[0] = 27.4f
            target.tirePressurePsi[1] = 27.6f
            target.tirePressurePsi[2] = 26.8f
            target.tirePressurePsi[3] = 27.0f
            // Jumps from 395 °C to 690 °C while braking; indices 1–3 are fixed offsets from index
            // 0.
            target.brakeTempC[0] = if (braking) 690f else 395f
            target.brakeTempC[1] = target.brakeTempC[0] + 14f
            target.brakeTempC[2] = target.brakeTempC[0] - 65f
            target.brakeTempC[3] = target.brakeTempC[0] - 58f
            target.tireWearPct[0] = 11
            target.tireWearPct[1] = 13
            target.tireWearPct[2] = 8
            target.tireWearPct[3] = 9
            target.lap = lap
            target.totalLaps = 24
            target.position = 3
            target.totalCars = 28
            target.currentLapMs = currentLapMs
            target.bestLapMs = bestLapMs
            target.lastLapMs = lastLapMs
            target.deltaMs = deltaMs
            target.splinePos = lapT
        }
    }

    /**
     * Builds a closed 128-point loop from a 520 × 340 ellipse bent by 2nd, 3rd and 4th harmonics,
     * tracking x/z extremes for TrackBounds; at u = 0, x = 520 + 140 = 660 and z = 45.
     */
    private fun buildDemoCircuit(): TrackGeometryMessage {
        val scale = 520f
        val zScale = 340f
        val points = ArrayList<Pair<Float, Float>>(128)
        val count = 128
        var minX = Float.MAX_VALUE
        // Starts at -MAX_VALUE, because Float.MIN_VALUE is the smallest positive float, not the
        // most negative.
        var maxX = -Float.MAX_VALUE
        var minZ = Float.MAX_VALUE
        var maxZ = -Float.MAX_VALUE
        // u runs over [0, 1), so the last point does not repeat the first. The loop is closed
        // through closedLoop = true.
        for (i in 0 until count) {
            val u = i.toFloat() / count.toFloat()
            val theta = u * PI.toFloat() * 2f
            val x = cos(theta) * scale + cos(theta * 2f) * 140f - sin(theta * 3f) * 70f
            val z = sin(theta) * zScale + sin(theta * 2f) * 110f + cos(theta * 4f) * 45f
            points.add(x to z)
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (z < minZ) minZ = z
            if (z > maxZ) maxZ = z
        }
        // Name and length repeat the GT3 session meta; each point becomes a two-element list [x,
        // z].
        return TrackGeometryMessage(
            trackId = "monza_demo",
            trackName = "Monza Endurance Circuit",
            trackLengthM = 5793f,
            closedLoop = true,
            sectors = listOf(0.334f, 0.668f),
            bounds = TrackBounds(minX, maxX, minZ, maxZ),
            points = points.map { (x, z) -> listOf(x, z) },
        )
    }
}
