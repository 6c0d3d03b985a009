package com.evberix.dashdog.ui.cockpit

import kotlin.math.hypot

/** Fixed-size ring of recent GPS positions. */
internal class GpsTrailBuffer(private val capacity: Int = 400) {
    val xs = FloatArray(capacity)
    val zs = FloatArray(capacity)
    var head = 0
    var count = 0
    private var lastX = Float.NaN
    private var lastZ = Float.NaN

    fun pushIfMoved(x: Float, z: Float, minStepMeters: Float = 3.5f) {
        if (!x.isFinite() || !z.isFinite()) return
        // An exact origin is treated as no position and never recorded.
        if (x == 0f && z == 0f) return
        if (!lastX.isNaN()) {
            val d = hypot(x - lastX, z - lastZ)
            if (d < minStepMeters) return
            // A large jump means a teleport or new session: restart the trail.
            if (d > 2_500f) {
                count = 0
                head = 0
            }
        }
        xs[head] = x
        zs[head] = z
        // head is the next write slot; once full, the oldest point is overwritten. After a reset
        // the new point is the only entry.
        head = (head + 1) % capacity
        if (count < capacity) count++
        lastX = x
        lastZ = z
    }
}
