/*
 * Holds the latest telemetry snapshot for a cockpit view, keeps exponentially smoothed copies of
 * speed, RPM and turbo pressure, and turns string binding keys into numbers or display text. Each
 * frame, a caller advances stepSmoothing with the elapsed time, and widgets then read values
 * through resolveFloat. resolveFloat picks raw or smoothed values and converts them to imperial
 * units when the volatile flag is set. formatValue builds on resolveFloat and uses the readout's
 * format string to choose one of the companion formatters, which are pure functions that format
 * with Locale.US. isFlagActive maps flag binding keys onto protocol bit masks.
 */
package com.evberix.dashdog.ui.cockpit

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import com.evberix.dashdog.protocol.NumericReadoutConfig
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.telemetry.TelemetrySnapshot
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

/** Per-frame telemetry snapshot + smoothed values. */
class CockpitFrameState {
    /**
     * One snapshot instance is kept for the life of this state; its fields are read directly by
     * resolveFloat and formatValue, so whoever fills it should finish before a frame reads it.
     */
    val snapshot = TelemetrySnapshot()
    /**
     * A Compose observable long, so composables and draw scopes that read it are invalidated
     * whenever its value changes.
     */
    val drawTick: MutableLongState = mutableLongStateOf(0L)

    /**
     * The smoothed values are stored in metric units; unit conversion happens only on read, so
     * toggling units never disturbs the smoothing.
     */
    var smoothedSpeedKmh = 0f
    var smoothedRpm = 0f
    var smoothedTurboBar = 0f
    var frameNanos = 0L
    var driftOffsetXPx = 0f
    var driftOffsetYPx = 0f

    /**
     * Volatile so a write from another thread is seen by the render path; resolveFloat copies it
     * once so a single call uses one unit system throughout.
     */
    @Volatile
    var useImperialUnits = false

    fun stepSmoothing(dtSec: Float) {
        // Frame-rate independent exponential approach toward the latest snapshot.
        val alpha = 1f - exp(-dtSec * 22f)
        smoothedSpeedKmh += (snapshot.speedKmh - smoothedSpeedKmh) * alpha
        smoothedRpm += (snapshot.rpm - smoothedRpm) * alpha
        smoothedTurboBar += (snapshot.turboBar - smoothedTurboBar) * alpha
    }

    /**
     * Unknown keys fall to the else branch and return 0f, as a null binding does. Pedal inputs are
     * scaled from 0..1 to 0..65535 and steering from -1..1 to ±32767. Only speed, RPM and turbo
     * honour the smoothed flag.
     */
    fun resolveFloat(binding: String?, smoothed: Boolean = false): Float {
        if (binding == null) return 0f
        val imp = useImperialUnits
        return when (binding) {
            "core.speedKmh" -> {
                val v = if (smoothed) smoothedSpeedKmh else snapshot.speedKmh
                // Converts km/h to mph, e.g. 100 km/h gives 62.14.
                if (imp) v * 0.621371f else v
            }
            "core.rpm" -> if (smoothed) smoothedRpm else snapshot.rpm
            "core.gear" -> snapshot.gear.toFloat()
            "core.turboBar" -> {
                val v = if (smoothed) smoothedTurboBar else snapshot.turboBar
                // Converts bar to psi, e.g. 1.0 bar gives about 14.50 psi.
                if (imp) v * 14.5038f else v
            }
            "core.gLat" -> snapshot.gLat
            "core.gLong" -> snapshot.gLong
            "core.brake" -> snapshot.brake01 * 65535f
            "core.throttle" -> snapshot.throttle01 * 65535f
            "core.clutch" -> snapshot.clutch01 * 65535f
            "core.steer" -> snapshot.steerNorm * 32767f
            "core.maxRpm" -> snapshot.maxRpm
            "core.gearCount" -> snapshot.gearCount.toFloat()

            "fluids.oilTempC" -> if (imp) snapshot.oilTempC * 1.8f + 32f else snapshot.oilTempC
            "fluids.oilPressureBar" -> if (imp) snapshot.oilPressureBar * 14.5038f else snapshot.oilPressureBar
            "fluids.waterTempC" -> if (imp) snapshot.waterTempC * 1.8f + 32f else snapshot.waterTempC
            "fluids.batteryVoltage" -> snapshot.batteryVoltage
            "fluids.fuelLiters" -> if (imp) snapshot.fuelLiters * 0.264172f else snapshot.fuelLiters
            "fluids.fuelCapacity" -> if (imp) snapshot.fuelCapacity * 0.264172f else snapshot.fuelCapacity
            "fluids.fuelRangeKm" -> if (imp) snapshot.fuelRangeKm * 0.621371f else snapshot.fuelRangeKm
            "fluids.airPressurePsi" -> snapshot.airPressurePsi

            "nav.distMeters" -> snapshot.navDistMeters.toFloat()
            "nav.speedLimitKmh" -> if (imp) snapshot.speedLimitKmh * 0.621371f else snapshot.speedLimitKmh.toFloat()
            "nav.cruiseTargetKmh" -> if (imp) snapshot.cruiseTargetKmh * 0.621371f else snapshot.cruiseTargetKmh.toFloat()
            "nav.timeSec" -> snapshot.navTimeSec.toFloat()
            "nav.retarderLevel" -> snapshot.retarderLevel.toFloat()
            "nav.avgWearPct" -> snapshot.avgWearPct.toFloat()

            "tires.fl.tempC" -> if (imp) snapshot.tireTempC[0] * 1.8f + 32f else snapshot.tireTempC[0]
            "tires.fr.tempC" -> if (imp) snapshot.tireTempC[1] * 1.8f + 32f else snapshot.tireTempC[1]
            "tires.rl.tempC" -> if (imp) snapshot.tireTempC[2] * 1.8f + 32f else snapshot.tireTempC[2]
            "tires.rr.tempC" -> if (imp) snapshot.tireTempC[3] * 1.8f + 32f else snapshot.tireTempC[3]
            "tires.fl.wearPct" -> snapshot.tireWearPct[0].toFloat()
            "tires.fr.wearPct" -> snapshot.tireWearPct[1].toFloat()
            "tires.rl.wearPct" -> snapshot.tireWearPct[2].toFloat()
            "tires.rr.wearPct" -> snapshot.tireWearPct[3].toFloat()
            "tires.fl.pressurePsi" -> snapshot.tirePressurePsi[0]
            "tires.fr.pressurePsi" -> snapshot.tirePressurePsi[1]
            "tires.rl.pressurePsi" -> snapshot.tirePressurePsi[2]
            "tires.rr.pressurePsi" -> snapshot.tirePressurePsi[3]
            "tires.fl.brakeTempC" -> if (imp) snapshot.brakeTempC[0] * 1.8f + 32f else snapshot.brakeTempC[0]
            "tires.fr.brakeTempC" -> if (imp) snapshot.brakeTempC[1] * 1.8f + 32f else snapshot.brakeTempC[1]
            "tires.rl.brakeTempC" -> if (imp) snapshot.brakeTempC[2] * 1.8f + 32f else snapshot.brakeTempC[2]
            "tires.rr.brakeTempC" -> if (imp) snapshot.brakeTempC[3] * 1.8f + 32f else snapshot.brakeTempC[3]

            "race.lap" -> snapshot.lap.toFloat()
            "race.totalLaps" -> snapshot.totalLaps.toFloat()
            "race.position" -> snapshot.position.toFloat()
            "race.totalCars" -> snapshot.totalCars.toFloat()
            "race.deltaMs" -> snapshot.deltaMs.toFloat()
            "race.currentLapMs" -> snapshot.currentLapMs.toFloat()
            "race.lastLapMs" -> snapshot.lastLapMs.toFloat()
            "race.bestLapMs" -> snapshot.bestLapMs.toFloat()
            "race.splinePos" -> snapshot.splinePos

            "session.maxSpeedKmh" -> if (imp) snapshot.sessionMaxSpeedKmh * 0.621371f else snapshot.sessionMaxSpeedKmh
            "session.distanceKm" -> if (imp) snapshot.sessionDistanceKm * 0.621371f else snapshot.sessionDistanceKm
            "session.bestLapMs" -> snapshot.sessionBestLapMs.toFloat()
            else -> 0f
        }
    }

    /**
     * Always reads unsmoothed values, so text readouts show the latest snapshot. Time formats
     * truncate the float with toInt rather than rounding it.
     */
    fun formatValue(binding: String?, config: NumericReadoutConfig): String {
        val value = resolveFloat(binding, smoothed = false)
        return when (config.format) {
            "gear" -> formatGear(snapshot.gear)
            "lap_time_ms" -> formatLapTimeMs(value.toInt())
            "delta_ms" -> formatDeltaMs(value.toInt(), config.showDeltaSign)
            "duration_sec" -> formatDurationSec(value.toInt())
            "decimal" -> formatFixed(value, config.decimals)
            "integer" -> when {
                // Lap shows as "3/20" only when a total is known; otherwise it falls through to
                // the plain rounded number.
                binding == "race.lap" && snapshot.totalLaps > 0 -> "${snapshot.lap}/${snapshot.totalLaps}"
                binding == "race.position" && snapshot.totalCars > 0 -> "P${snapshot.position}"
                else -> value.roundToInt().toString()
            }
            else -> formatFixed(value, config.decimals)
        }
    }

    companion object {
        fun isFlagActive(flags: Int, binding: String?): Boolean {
            val bit = when (binding) {
                "core.flags.engineRunning" -> ProtocolConstants.FLAG_ENGINE_RUNNING
                "core.flags.headlightsLow" -> ProtocolConstants.FLAG_HEADLIGHTS_LOW
                "core.flags.headlightsHigh" -> ProtocolConstants.FLAG_HEADLIGHTS_HIGH
                "core.flags.drsAvailable" -> ProtocolConstants.FLAG_DRS_AVAILABLE
                "core.flags.leftBlinker" -> ProtocolConstants.FLAG_LEFT_BLINKER
                "core.flags.rightBlinker" -> ProtocolConstants.FLAG_RIGHT_BLINKER
                "core.flags.hazards" -> ProtocolConstants.FLAG_HAZARDS
                "core.flags.parkingBrake" -> ProtocolConstants.FLAG_PARKING_BRAKE
                "core.flags.cruiseActive" -> ProtocolConstants.FLAG_CRUISE_ACTIVE
                "core.flags.absActive" -> ProtocolConstants.FLAG_ABS_ACTIVE
                "core.flags.tcActive" -> ProtocolConstants.FLAG_TC_ACTIVE
                "core.flags.drsActive" -> ProtocolConstants.FLAG_DRS_ACTIVE
                "core.flags.lowFuelWarn" -> ProtocolConstants.FLAG_LOW_FUEL_WARN
                "core.flags.lowAirWarn" -> ProtocolConstants.FLAG_LOW_AIR_WARN
                "core.flags.overheatWarn" -> ProtocolConstants.FLAG_OVERHEAT_WARN
                "core.flags.pitLimiter" -> ProtocolConstants.FLAG_PIT_LIMITER
                "core.flags.retarderActive" -> ProtocolConstants.FLAG_RETARDER_ACTIVE
                else -> 0
            }
            // A null or unrecognised binding yields bit 0 and therefore false, whatever flags
            // holds.
            return bit != 0 && (flags and bit) != 0
        }

        /**
         * Negative gears all render as "R"; gear numbers are not range-checked.
         */
        fun formatGear(gear: Int): String = when {
            gear < 0 -> "R"
            gear == 0 -> "N"
            else -> gear.toString()
        }

        /**
         * Locale.US keeps "." as the decimal separator on every device; a decimals value above 2,
         * or a negative one, falls to three places, e.g. 3.14159 with decimals 1 gives "3.1".
         */
        fun formatFixed(value: Float, decimals: Int): String = when (decimals) {
            0 -> value.roundToInt().toString()
            1 -> String.format(Locale.US, "%.1f", value)
            2 -> String.format(Locale.US, "%.2f", value)
            else -> String.format(Locale.US, "%.3f", value)
        }

        fun formatLapTimeMs(ms: Int): String {
            // A negative time is shown as a placeholder of the same width.
            if (ms < 0) return "--:--.---"
            val minutes = ms / 60_000
            val seconds = (ms % 60_000) / 1000
            val millis = ms % 1000
            // 83456 ms gives minutes 1, seconds 23, millis 456, printed as "1:23.456"; minutes are
            // not padded and do not wrap at 60.
            return String.format(Locale.US, "%d:%02d.%03d", minutes, seconds, millis)
        }

        fun formatDeltaMs(ms: Int, showSign: Boolean): String {
            // The magnitude and sign are handled separately, so -1234 becomes "-1.23" and 1234
            // becomes "+1.23" only when showSign is set.
            val sec = abs(ms) / 1000f
            val sign = when {
                ms < 0 -> "-"
                ms > 0 && showSign -> "+"
                else -> ""
            }
            return String.format(Locale.US, "%s%.2f", sign, sec)
        }

        fun formatDurationSec(sec: Int): String {
            // Zero or negative durations show a placeholder instead of "0m".
            if (sec <= 0) return "--:--"
            val hours = sec / 3600
            val mins = (sec % 3600) / 60
            // Leftover seconds are dropped, e.g. 3725 gives "1h 2m" and 125 gives "2m".
            return if (hours > 0) "${hours}h ${mins}m" else "${mins}m"
        }
    }
}
