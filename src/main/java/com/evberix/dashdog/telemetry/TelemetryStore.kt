package com.evberix.dashdog.telemetry

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.TelemetryFrameData
import com.evberix.dashdog.protocol.TrackGeometryMessage
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Telemetry state store using a triple-buffer scheme.
 *
 * - Writers commit frames via [commitFrame] or [commitSnapshot] under a short-held swap lock.
 * - Readers poll [readLatestInto] to copy out the freshest committed state.
 *
 * A separate persistent state keeps all field groups across partial frames. Of the
 * 3 snapshot buffers, one is the write target, one holds the latest committed
 * snapshot, and one is currently being read. The swap lock is held only to copy
 * into the write buffer and swap indices, not while the reader copies fields out.
 */
class TelemetryStore {
    // Triple-buffer: one to write, one for latest snap, one for reading
    private val buffers = Array(3) { TelemetrySnapshot() }
    /**
     * This accumulates every field group across partial frames and is only touched under swapLock.
     * Snapshot buffers are filled by copying from it.
     */
    private val persistentState = TelemetrySnapshot()

    // Indices: buffers[latestIdx] has the freshest data, buffers[readIdx] is being read
    private var latestIdx = 1
    private var readIdx = 2
    private var writeIdx = 0
    /**
     * Reset and clear also set this, so the next read swaps in the zeroed latest buffer.
     */
    private var hasNewFrame = false // true if latestIdx has not been read yet

    // Lock held only for the buffer copy and index swap
    private val swapLock = Any()

    // Tick version, incremented on every commit (used for dirty checking)
    private val _tickVersion = AtomicInteger(0)

    // Compose-observable frame tick
    val frameTick: MutableLongState = mutableLongStateOf(0L)

    private val _sessionMeta = MutableStateFlow(
        SessionMetaMessage(
            sim = "demo",
            vehicleName = "DashDog Demo",
            trackName = "Test Loop"
        )
    )
    val sessionMeta: StateFlow<SessionMetaMessage> = _sessionMeta.asStateFlow()

    private val _trackGeometry = MutableStateFlow<TrackGeometryMessage?>(null)
    val trackGeometry: StateFlow<TrackGeometryMessage?> = _trackGeometry.asStateFlow()

    // StateFlows that update on flags/stats change only — filtered internally
    private val _flagsFlow = MutableStateFlow(0)
    val flagsFlow: StateFlow<Int> = _flagsFlow.asStateFlow()

    private val _headlightsActiveFlow = MutableStateFlow(false)
    val headlightsActiveFlow: StateFlow<Boolean> = _headlightsActiveFlow.asStateFlow()

    private val _sessionStats = MutableStateFlow(SessionStatsSnapshot(0f, 0f, 0))
    val sessionStats: StateFlow<SessionStatsSnapshot> = _sessionStats.asStateFlow()

    private var lastStatsTimestampMs: Long = 0L
    private var lastPublishedMaxSpeedKmh: Float = 0f
    private var lastPublishedDistanceKm: Float = 0f
    private var lastPublishedBestLapMs: Int = -1
    private var lastSessionSimKey: String = ""

    /**
     * Accumulates session max speed, distance and best lap per frame (called within swapLock).
     * Returns a new snapshot to publish when the stats changed enough, otherwise null.
     */
    private fun updateSessionStatsLocked(): SessionStatsSnapshot? {
        val speed = persistentState.speedKmh
        // Guard against NaN, infinity, and unreasonable speeds
        if (speed.isFinite() && speed in 0f..1000f) {
            if (speed > persistentState.sessionMaxSpeedKmh) {
                persistentState.sessionMaxSpeedKmh = speed
            }
            // Frames without their own timestamp fall back to wall-clock time.
            val ts = if (persistentState.timestampMs > 0L) persistentState.timestampMs else System.currentTimeMillis()
            // The first sample after a reset only sets the baseline, so it never adds distance.
            if (lastStatsTimestampMs > 0L) {
                val dtMs = ts - lastStatsTimestampMs
                // Ignore gaps over 2 seconds to avoid huge distance jumps
                if (dtMs in 1..2000 && speed > 0.5f) {
                    // Converts km/h times milliseconds to km. For example, 100 km/h over 1000 ms
                    // adds 100 * 1000 / 3,600,000 ≈ 0.0278 km.
                    persistentState.sessionDistanceKm += speed * (dtMs / 3_600_000f)
                }
            }
            lastStatsTimestampMs = ts
        }
        // Also update session best lap / last lap from incoming data
        val bestCandidate = persistentState.bestLapMs
        if (bestCandidate > 0) {
            // A value of 0 or less means no best lap is recorded yet. Reset sets it to -1.
            if (persistentState.sessionBestLapMs <= 0 || bestCandidate < persistentState.sessionBestLapMs) {
                persistentState.sessionBestLapMs = bestCandidate
            }
        }
        // A faster last lap also counts as the session best
        val lastCandidate = persistentState.lastLapMs
        if (lastCandidate > 0 && (persistentState.sessionBestLapMs <= 0 || lastCandidate < persistentState.sessionBestLapMs)) {
            persistentState.sessionBestLapMs = lastCandidate
        }

        val maxSpeed = persistentState.sessionMaxSpeedKmh
        val distKm = persistentState.sessionDistanceKm
        val bestLap = persistentState.sessionBestLapMs

        // These thresholds throttle emissions. A publish needs at least 1 km/h more max speed, 0.1
        // km more distance, or any change in best lap.
        if (maxSpeed - lastPublishedMaxSpeedKmh >= 1.0f ||
            distKm - lastPublishedDistanceKm >= 0.1f ||
            bestLap != lastPublishedBestLapMs
        ) {
            lastPublishedMaxSpeedKmh = maxSpeed
            lastPublishedDistanceKm = distKm
            lastPublishedBestLapMs = bestLap
            return SessionStatsSnapshot(maxSpeed, distKm, bestLap)
        }
        return null
    }

    fun resetSessionStats() {
        synchronized(swapLock) {
            persistentState.sessionMaxSpeedKmh = 0f
            persistentState.sessionDistanceKm = 0f
            persistentState.sessionBestLapMs = -1
            // The buffer at readIdx may be mid-copy outside the lock, so it is left alone.
            buffers.forEachIndexed { i, buf ->
                if (i == readIdx) return@forEachIndexed
                buf.sessionMaxSpeedKmh = 0f
                buf.sessionDistanceKm = 0f
                buf.sessionBestLapMs = -1
            }
            lastStatsTimestampMs = 0L
            lastPublishedMaxSpeedKmh = 0f
            lastPublishedDistanceKm = 0f
            lastPublishedBestLapMs = -1
            // The reader swaps in the zeroed latest buffer next, so it sees no stale stats.
            hasNewFrame = true
        }
        _sessionStats.value = SessionStatsSnapshot(0f, 0f, 0)
    }

    /**
     * Applies an incoming frame to the persistent state and commits it.
     * Takes [swapLock] itself.
     */
    fun commitFrame(frame: TelemetryFrameData) {
        val publishedStats: SessionStatsSnapshot?
        val newFlags: Int

        synchronized(swapLock) {
            persistentState.applyFramePreservingOtherGroups(frame)

            // Update session stats while holding the lock
            publishedStats = updateSessionStatsLocked()

            // Flags for flagsFlow / headlightsActiveFlow
            newFlags = persistentState.flags

            // Copy persistent state into the write buffer
            buffers[writeIdx].copyFrom(persistentState)

            // Swap: write -> latest, old latest -> next write candidate
            val tmp = latestIdx
            latestIdx = writeIdx
            writeIdx = tmp

            hasNewFrame = true
        }

        // Tick the version outside the lock.
        _tickVersion.incrementAndGet()

        // Emit StateFlow updates only when values actually changed (outside lock)
        if (publishedStats != null) {
            _sessionStats.value = publishedStats
        }

        // Headlight state is only re-evaluated when the flags value changes.
        if (_flagsFlow.value != newFlags) {
            _flagsFlow.value = newFlags
            // Either of the two light bits (mask 6) counts as lights on
            val lightsOn = (newFlags and 6) != 0
            val oldActive = _headlightsActiveFlow.value
            if (oldActive != lightsOn) {
                _headlightsActiveFlow.value = lightsOn
            }
        }
    }

    /**
     * Lets the caller mutate the persistent working state in-place and then commits it,
     * avoiding a transient [TelemetryFrameData].
     * Takes [swapLock] itself; [mutate] runs while it is held.
     */
    fun commitSnapshot(mutate: (TelemetrySnapshot) -> Unit) {
        val publishedStats: SessionStatsSnapshot?
        val newFlags: Int

        synchronized(swapLock) {
            // Readers block on swapLock while this runs, so the mutation should stay short.
            mutate(persistentState)

            // Update session stats while holding the lock
            publishedStats = updateSessionStatsLocked()

            newFlags = persistentState.flags

            buffers[writeIdx].copyFrom(persistentState)

            val tmp = latestIdx
            latestIdx = writeIdx
            writeIdx = tmp

            hasNewFrame = true
        }

        _tickVersion.incrementAndGet()

        // Emit StateFlow updates only when values actually changed (outside lock)
        if (publishedStats != null) {
            _sessionStats.value = publishedStats
        }

        if (_flagsFlow.value != newFlags) {
            _flagsFlow.value = newFlags
            // Either of the two light bits (mask 6) counts as lights on
            val lightsOn = (newFlags and 6) != 0
            val oldActive = _headlightsActiveFlow.value
            if (oldActive != lightsOn) {
                _headlightsActiveFlow.value = lightsOn
            }
        }
    }

    /**
     * Copies the latest committed snapshot into [target]. Lock is held only for index swap.
     * Returns true if a new frame was picked up since the previous call.
     */
    fun readLatestInto(target: TelemetrySnapshot): Boolean {
        val swapped: Boolean
        synchronized(swapLock) {
            // The three indices always stay a permutation of 0, 1 and 2. Writers only swap
            // writeIdx with latestIdx, so the buffer at readIdx is never a write target until the
            // reader hands it back here.
            if (hasNewFrame) {
                val tmp = readIdx
                readIdx = latestIdx
                latestIdx = tmp
                hasNewFrame = false
                swapped = true
            } else {
                swapped = false
            }
        }
        // Read outside the lock — writer can't touch this buffer during read
        target.copyFrom(buffers[readIdx])
        return swapped
    }

    /** Returns the current tick version number (incremented on every frame commit). */
    fun currentTickVersion(): Int = _tickVersion.get()

    fun updateSessionMeta(meta: SessionMetaMessage) {
        val simKey = "${meta.sim.trim().lowercase()}|${meta.vehicleName.trim().lowercase()}"
        // An empty key means no metadata has been seen yet, so the first call never resets stats.
        // Keys compare trimmed and case-insensitively, so "Demo " matches "demo".
        val simChanged = lastSessionSimKey.isNotEmpty() && simKey != lastSessionSimKey
        lastSessionSimKey = simKey
        if (simChanged) {
            resetSessionStats()
        }
        _sessionMeta.value = meta
    }

    fun updateTrackGeometry(geometry: TrackGeometryMessage?) {
        _trackGeometry.value = geometry
    }

    fun clearTelemetry() {
        synchronized(swapLock) {
            persistentState.reset()
            // The buffer at readIdx may be mid-copy outside the lock; the next read swaps it out.
            buffers.forEachIndexed { i, buf -> if (i != readIdx) buf.reset() }
            lastStatsTimestampMs = 0L
            lastPublishedMaxSpeedKmh = 0f
            lastPublishedDistanceKm = 0f
            lastPublishedBestLapMs = -1
            hasNewFrame = true
        }
        // No frame is committed here, so the flows are cleared directly.
        _sessionStats.value = SessionStatsSnapshot(0f, 0f, 0)
        _flagsFlow.value = 0
        _headlightsActiveFlow.value = false
    }
}
