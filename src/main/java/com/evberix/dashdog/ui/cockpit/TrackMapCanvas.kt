/*
 * Draws a cockpit map panel in one of two modes, chosen by whether the track geometry has at least
 * two points. In circuit mode the geometry is scaled to fit the panel and a car marker is placed
 * along it from the frame's spline position; a tap toggles a zoom centred on the car. Otherwise a
 * heading-up radar shows a trail of world positions around a fixed chevron, and a tap cycles the
 * radar range. Layout, text measurement and path building run in the drawWithCache block, while
 * onDrawBehind reads the per-frame snapshot from the shared CockpitFrameState. The remembered
 * trail and paths persist across frames and are reset before reuse.
 */
package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.TrackGeometryMessage
import com.evberix.dashdog.protocol.TrackMapConfig
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Renders the whole panel inside one Box. sessionMeta supplies the header title only when there is
 * no circuit geometry, and frameState supplies both the per-frame snapshot and the choice of
 * units.
 */
@Composable
fun TrackMapCanvas(
    label: String,
    waitingText: String,
    trackGeometry: TrackGeometryMessage?,
    config: TrackMapConfig,
    frameState: CockpitFrameState,
    sessionMeta: SessionMetaMessage = SessionMetaMessage(),
    modifier: Modifier = Modifier,
) {
    val palette = DashDogTheme.palette
    val textMeasurer = rememberTextMeasurer()

    // Used only in circuit mode and starts in full view. It is read inside drawWithCache, so
    // flipping it rebuilds the cached badge text.
    var followZoom by remember { mutableStateOf(false) }
    // Index into radarRangesMeters and radarRangeLabels, starting at 1 (550 m). The click handler
    // keeps it in 0..2 by wrapping with the array size.
    var radarScaleIdx by remember { mutableStateOf(1) }
    // Holds world X/Z samples that are fed only in radar mode. It is remembered, so its history
    // survives recomposition and mode switches. The radar loop reads its xs, zs, head and count
    // directly as a ring.
    val trail = remember { GpsTrailBuffer(400) }
    // Reused Path objects: trailPath is reset before each rebuild and arrowPath is reset inside
    // drawDirectionalChevron, so neither is allocated per frame.
    val trailPath = remember { Path() }
    val arrowPath = remember { Path() }

    val headerStyle = TextStyle(
        color = palette.iceWhite,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.0.sp,
    )
    val badgeStyle = TextStyle(
        color = palette.telemetryAmber,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
    )
    val subStyle = TextStyle(
        color = palette.steelMuted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
    )
    val speedLimitStyle = TextStyle(
        color = Color(0xFF111827),
        fontSize = 14.sp,
        fontWeight = FontWeight.Black,
    )
    val compassStyle = TextStyle(
        color = palette.steelMuted.copy(alpha = 0.75f),
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
    )
    // These two arrays run in parallel and must stay the same length, because one index selects
    // both the range in metres and its badge label.
    val radarRangesMeters = floatArrayOf(220f, 550f, 1400f)
    val radarRangeLabels = arrayOf("220m", "550m", "1.4km")

    Box(
        modifier = modifier
            .fillMaxSize()
            .cockpitModuleChrome(palette.recessedWell)
            .clipToBounds()
            .clickable {
                // Uses the same test as isCircuitMode below. A tap toggles zoom when a circuit is
                // shown; otherwise it steps the radar range, e.g. 1→2→0.
                when {
                    trackGeometry != null && trackGeometry.points.size >= 2 ->
                        followZoom = !followZoom
                    else ->
                        radarScaleIdx = (radarScaleIdx + 1) % radarRangesMeters.size
                }
            }
            .drawWithCache {
                // This block reruns only when the size changes or a state value read here changes
                // (followZoom, radarScaleIdx). Per-frame telemetry must therefore be read inside
                // onDrawBehind, not here.
                val points = trackGeometry?.points.orEmpty()
                val isCircuitMode = trackGeometry != null && points.size >= 2
                // The title is chosen in this order: the circuit name (or the label if the name is
                // blank), then an active job's route as source → destination, then the session's
                // track name, then the label.
                val headerTitle = when {
                    isCircuitMode ->
                        trackGeometry!!.trackName.ifBlank { label }
                    sessionMeta.job?.active == true && sessionMeta.job!!.destinationCity.isNotBlank() ->
                        "${sessionMeta.job!!.sourceCity} → ${sessionMeta.job!!.destinationCity}"
                    sessionMeta.trackName.isNotBlank() ->
                        sessionMeta.trackName
                    else -> label
                }
                val headerLayout = textMeasurer.measure(headerTitle.uppercase(), headerStyle)
                val modeBadgeLayout = textMeasurer.measure(
                    if (isCircuitMode) {
                        if (followZoom) "ZOOM · TAP" else "FULL · TAP"
                    } else {
                        "GPS ${radarRangeLabels[radarScaleIdx]} · TAP"
                    },
                    badgeStyle,
                )
                val northLayout = textMeasurer.measure("N", compassStyle)
                val southLayout = textMeasurer.measure("S", compassStyle)
                val eastLayout = textMeasurer.measure("E", compassStyle)
                val westLayout = textMeasurer.measure("W", compassStyle)

                // Side padding only narrows the usable width; the top and bottom reserves leave
                // room for the header, badge and footer. Both extents are floored at 16 px, so a
                // tiny panel never yields a zero or negative scale.
                val pad = 18.dp.toPx()
                val topReserve = 28.dp.toPx()
                val bottomReserve = 20.dp.toPx()
                val availW = (size.width - 2f * pad).coerceAtLeast(16f)
                val availH = (size.height - topReserve - bottomReserve).coerceAtLeast(16f)

                val mappedPoints = ArrayList<Offset>(points.size)
                val trackPath = Path()

                if (isCircuitMode) {
                    val b = trackGeometry!!.bounds
                    val spanX = (b.maxX - b.minX).coerceAtLeast(1f)
                    val spanZ = (b.maxZ - b.minZ).coerceAtLeast(1f)
                    // One uniform scale keeps the track's aspect ratio. With 300×200 px available
                    // and bounds of 1000×500, the scale is min(0.3, 0.4) = 0.3. The drawing is
                    // then 300×150 px, and the 50 px of slack is split above and below, under the
                    // top reserve. Geometry Z becomes screen Y directly.
                    val scale = min(availW / spanX, availH / spanZ)
                    val drawnW = spanX * scale
                    val drawnH = spanZ * scale
                    val originX = (size.width - drawnW) / 2f
                    val originY = (availH - drawnH) / 2f + topReserve

                    for (i in points.indices) {
                        val pt = points[i]
                        // Points with fewer than two coordinates are skipped, so mappedPoints can
                        // be shorter than points. Later index math, including the sector indices,
                        // uses mappedPoints.
                        if (pt.size < 2) continue
                        val sx = originX + (pt[0] - b.minX) * scale
                        val sy = originY + (pt[1] - b.minZ) * scale
                        mappedPoints.add(Offset(sx, sy))
                        if (i == 0) trackPath.moveTo(sx, sy) else trackPath.lineTo(sx, sy)
                    }
                    // Closing the path draws the final segment back to point 0, which matches the
                    // closed-loop segment count used to place the car.
                    if (trackGeometry.closedLoop && mappedPoints.size >= 3) {
                        trackPath.close()
                    }
                }

                // The centre stroke is at least 4.5 dp wide. The dark casing is 5 dp wider,
                // leaving a 2.5 dp outline on each side.
                val strokePx = config.trackStrokePx.dp.toPx().coerceAtLeast(4.5f.dp.toPx())
                val casingStroke = Stroke(
                    width = strokePx + 5.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                )
                val centerStroke = Stroke(
                    width = strokePx,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                )
                val casingColor = Color(0xFF0A0D12)
                val splineColor = Color(0xFFDDE4EE)
                val progressTrailColor = palette.telemetryAmber
                val sectors = trackGeometry?.sectors.orEmpty()
                // Sector positions are lap fractions turned into point indices. A fraction of 0.5
                // with 100 mapped points gives index 50, and 1.0 is clamped to 0.999, giving 99.
                // Each result is also clamped to a valid index.
                val sectorIndices = sectors.map { sp ->
                    (sp.coerceIn(0f, 0.999f) * mappedPoints.size).toInt()
                        .coerceIn(0, (mappedPoints.size - 1).coerceAtLeast(0))
                }

                onDrawBehind {
                    // Reading the tick subscribes this draw pass to every telemetry frame.
                    frameState.drawTick.longValue
                    val snap = frameState.snapshot

                    if (isCircuitMode) {
                        // The fraction is clamped below 1 so that exactIdx stays under the
                        // segment count. A closed loop has as many segments as points, the last
                        // running from the final point back to point 0; an open track has one
                        // fewer and ends at its final point. For example, a closed loop of 100
                        // points with splinePos 0.505 gives exactIdx 50.5, segment 50→51, t 0.5.
                        val sp = snap.splinePos.coerceIn(0f, 0.9999f)
                        val segmentCount = if (trackGeometry?.closedLoop == true) mappedPoints.size else mappedPoints.lastIndex
                        val exactIdx = sp * segmentCount
                        // Clamping keeps i0 a valid point index. The modulo on i1 wraps a closed
                        // loop's last segment back to point 0.
                        val i0 = exactIdx.toInt().coerceIn(0, mappedPoints.lastIndex)
                        val i1 = (i0 + 1) % mappedPoints.size
                        val t = exactIdx - i0
                        val p0 = mappedPoints[i0]
                        val p1 = mappedPoints[i1]
                        val carPt = Offset(p0.x + (p1.x - p0.x) * t, p0.y + (p1.y - p0.y) * t)
                        // atan2 gives the segment's angle from the +x axis in screen space, where
                        // y grows downward. Adding 90° lines this up with the chevron, which
                        // points up at 0°. For example, moving right gives 0° + 90° = 90°, a
                        // clockwise quarter turn, so the tip points right.
                        val headingDeg = 90f + Math.toDegrees(
                            atan2((p1.y - p0.y).toDouble(), (p1.x - p0.x).toDouble()),
                        ).toFloat()

                        // The grid is drawn before the transform, so it stays fixed while the
                        // track zooms.
                        drawSubtleGrid(
                            scope = this,
                            color = palette.panelBorder.copy(alpha = 0.22f),
                            stepPx = 28.dp.toPx(),
                        )

                        val zoomFactor = if (followZoom) 2.6f else 1f
                        val cx = size.width / 2f
                        val cy = topReserve + (availH / 2f)

                        // Translating and then scaling about the origin maps the car to the panel
                        // centre: carPt.x becomes cx − carPt.x·2.6 + carPt.x·2.6 = cx, and the
                        // same holds for y. In full view the transform block is empty.
                        withTransform({
                            if (followZoom) {
                                translate(cx - (carPt.x * zoomFactor), cy - (carPt.y * zoomFactor))
                                scale(zoomFactor, zoomFactor, Offset.Zero)
                            }
                        }) {
                            drawPath(path = trackPath, color = casingColor, style = casingStroke)
                            drawPath(path = trackPath, color = splineColor, style = centerStroke)

                            if (config.showStartFinish) {
                                val p = mappedPoints[0]
                                // Marker radii are divided by the zoom factor so markers keep
                                // their on-screen size. The track strokes are not divided, so they
                                // grow by the zoom factor.
                                val r = 6.dp.toPx() / zoomFactor.coerceAtLeast(1f)
                                drawCircle(palette.oledBlack, r + 2.dp.toPx() / zoomFactor, p)
                                drawCircle(palette.shiftEmerald, r, p)
                                drawCircle(Color.White, r * 0.45f, p)
                            }

                            if (config.showSectors) {
                                val r = 3.8f.dp.toPx() / zoomFactor.coerceAtLeast(1f)
                                for (idx in sectorIndices) {
                                    val p = mappedPoints[idx]
                                    drawCircle(palette.oledBlack, r + 1.5f.dp.toPx() / zoomFactor, p)
                                    drawCircle(palette.telemetryAmber, r, p)
                                }
                            }

                            if (config.showCarDot) {
                                val f = 1f / zoomFactor.coerceAtLeast(1f)
                                drawCircle(palette.telemetryAmber.copy(alpha = 0.22f), 18.dp.toPx() * f, carPt)
                                drawCircle(palette.telemetryAmber.copy(alpha = 0.42f), 11.dp.toPx() * f, carPt)
                                drawDirectionalChevron(
                                    scope = this,
                                    path = arrowPath,
                                    center = carPt,
                                    radius = 8.5f.dp.toPx() * f,
                                    rotationDeg = headingDeg,
                                    fillColor = Color(0xFFFF5A1F),
                                    strokeColor = Color.White,
                                    strokeWidth = 1.8f.dp.toPx() * f,
                                )
                            }
                        }
                    } else {
                        // The trail is fed from this draw pass, so it grows only while the panel
                        // is drawing in radar mode.
                        trail.pushIfMoved(snap.worldX, snap.worldZ)

                        val centerX = size.width / 2f
                        val centerY = topReserve + (availH / 2f)
                        // The radar radius is 46% of the smaller usable extent, and at least 24
                        // px. pxPerMeter fits the selected range onto that radius; a 184 px radius
                        // at 550 m gives about 0.33 px per metre.
                        val radarRadius = (min(availW, availH) * 0.46f).coerceAtLeast(24f)
                        val rangeM = radarRangesMeters[radarScaleIdx]
                        val pxPerMeter = radarRadius / rangeM
                        val ringColor = palette.panelBorder.copy(alpha = 0.42f)

                        drawCircle(ringColor, radius = radarRadius, center = Offset(centerX, centerY), style = Stroke(width = 1.2f.dp.toPx()))
                        drawCircle(ringColor.copy(alpha = 0.3f), radius = radarRadius * 0.66f, center = Offset(centerX, centerY), style = Stroke(width = 1.dp.toPx()))
                        drawCircle(ringColor.copy(alpha = 0.22f), radius = radarRadius * 0.33f, center = Offset(centerX, centerY), style = Stroke(width = 1.dp.toPx()))
                        drawLine(ringColor.copy(alpha = 0.28f), Offset(centerX - radarRadius, centerY), Offset(centerX + radarRadius, centerY), strokeWidth = 1.dp.toPx())
                        drawLine(ringColor.copy(alpha = 0.28f), Offset(centerX, centerY - radarRadius), Offset(centerX, centerY + radarRadius), strokeWidth = 1.dp.toPx())

                        val headingRad = snap.headingRad
                        // The cosine and sine of the negated heading rotate each world offset by
                        // −heading. The trail turns against the car's heading while the cone and
                        // chevron stay fixed, pointing up.
                        val cosH = kotlin.math.cos((-headingRad).toDouble()).toFloat()
                        val sinH = kotlin.math.sin((-headingRad).toDouble()).toFloat()
                        val compassR = radarRadius + 9.dp.toPx()

                        val compassItems = arrayOf(
                            Pair(northLayout, 0f), Pair(eastLayout, Math.PI.toFloat() / 2f),
                            Pair(southLayout, Math.PI.toFloat()), Pair(westLayout, 3f * Math.PI.toFloat() / 2f),
                        )
                        for ((layout, baseAngle) in compassItems) {
                            // Compass letters sit just outside the ring. Angle 0 is straight up
                            // and positive angles run clockwise (x from sin, y from −cos). With a
                            // heading of π/2, north lands at −π/2, on the left of the ring.
                            val a = baseAngle - headingRad
                            val cx = centerX + sin(a) * compassR - layout.size.width / 2f
                            val cy = centerY - cos(a) * compassR - layout.size.height / 2f
                            drawText(layout, topLeft = Offset(cx, cy))
                        }

                        if (trail.count >= 2) {
                            trailPath.reset()
                            // The oldest sample sits count slots behind head, treating head as the
                            // slot after the newest sample. With 400 slots, head 5 and count 10,
                            // the walk starts at 395 and runs 395…399, then 0…4. Adding the array
                            // size keeps the modulo argument non-negative.
                            val startIdx = (trail.head - trail.count + trail.xs.size) % trail.xs.size
                            var first = true
                            for (i in 0 until trail.count) {
                                val idx = (startIdx + i) % trail.xs.size
                                val dx = trail.xs[idx] - snap.worldX
                                val dz = trail.zs[idx] - snap.worldZ
                                // Offsets are taken relative to the current position, so the
                                // newest sample lands near the centre. After rotation, world Z
                                // maps to screen Y.
                                val rx = dx * cosH - dz * sinH
                                val rz = dx * sinH + dz * cosH
                                val sx = centerX + rx * pxPerMeter
                                val sy = centerY + rz * pxPerMeter
                                if (first) { trailPath.moveTo(sx, sy); first = false } else { trailPath.lineTo(sx, sy) }
                            }
                            drawPath(trailPath, color = casingColor, style = Stroke(width = 7.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                            drawPath(trailPath, color = progressTrailColor, style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                        }

                        // The view cone is a fixed upward triangle, 42% of the radius long, drawn
                        // ahead of the chevron.
                        val coneLen = radarRadius * 0.42f
                        val conePath = Path().apply {
                            moveTo(centerX, centerY)
                            lineTo(centerX - coneLen * 0.42f, centerY - coneLen)
                            lineTo(centerX + coneLen * 0.42f, centerY - coneLen)
                            close()
                        }
                        drawPath(conePath, color = palette.shiftEmerald.copy(alpha = 0.14f))

                        val center = Offset(centerX, centerY)
                        drawCircle(palette.telemetryAmber.copy(alpha = 0.22f), 16.dp.toPx(), center)
                        drawDirectionalChevron(
                            scope = this,
                            path = arrowPath,
                            center = center,
                            radius = 9.5f.dp.toPx(),
                            rotationDeg = 0f,
                            fillColor = Color(0xFFFF5A1F),
                            strokeColor = Color.White,
                            strokeWidth = 2.dp.toPx(),
                        )

                        if (snap.speedLimitKmh > 0) {
                            val signR = 17.dp.toPx()
                            val signCenter = Offset(size.width - signR - 10.dp.toPx(), topReserve + signR + 6.dp.toPx())
                            // Imperial limits are converted from km/h and truncated, so 100 km/h
                            // shows as 62.
                            val limitVal = if (frameState.useImperialUnits) (snap.speedLimitKmh * 0.621371f).toInt() else snap.speedLimitKmh
                            drawCircle(Color.White, radius = signR, center = signCenter)
                            drawCircle(Color(0xFFDC2626), radius = signR - 1.5f.dp.toPx(), center = signCenter, style = Stroke(width = 3.5f.dp.toPx()))
                            val limitLayout = textMeasurer.measure(limitVal.toString(), speedLimitStyle)
                            drawText(limitLayout, topLeft = Offset(signCenter.x - limitLayout.size.width / 2f, signCenter.y - limitLayout.size.height / 2f))
                        }

                        val footerText = when {
                            snap.navDistMeters > 0 -> {
                                // The distance is shown to one decimal place: 12500 m reads "12.5
                                // km", or "7.8 mi" in imperial units.
                                val distKm = snap.navDistMeters / 1000f
                                // The remaining time is split into hours and minutes. With whole
                                // seconds, 5430 gives "1h 30m"; under an hour, only minutes are
                                // shown.
                                val etaH = snap.navTimeSec / 3600; val etaM = (snap.navTimeSec % 3600) / 60
                                val etaStr = if (etaH > 0) "${etaH}h ${etaM}m" else "${etaM}m"
                                val distStr = if (frameState.useImperialUnits) "%.1f mi".format(distKm * 0.621371f) else "%.1f km".format(distKm)
                                "GPS: $distStr  ·  ETA $etaStr"
                            }
                            // This live label always shows km/h, whatever the unit setting.
                            trail.count >= 2 -> "GPS LIVE · ${"%.0f".format(snap.speedKmh)} km/h"
                            else -> waitingText
                        }
                        val footerLayout = textMeasurer.measure(footerText, subStyle)
                        // The pill adds 8 dp of padding on each side and 3 dp above and below, and
                        // sits 5 dp above the bottom edge. The text top, at pillH + 2 dp from the
                        // bottom, therefore lands 3 dp inside the pill.
                        val pillW = footerLayout.size.width + 16.dp.toPx()
                        val pillH = footerLayout.size.height + 6.dp.toPx()
                        drawRoundRect(palette.oledBlack.copy(alpha = 0.78f), Offset((size.width - pillW) / 2f, size.height - pillH - 5.dp.toPx()), Size(pillW, pillH), CornerRadius(6.dp.toPx(), 6.dp.toPx()))
                        drawText(footerLayout, topLeft = Offset((size.width - footerLayout.size.width) / 2f, size.height - pillH - 2.dp.toPx()))
                    }

                    // The header and badge are drawn last in both modes, so they stay on top of
                    // the grid, track and radar. The badge is right-aligned 10 dp from the edge.
                    drawText(headerLayout, topLeft = Offset(10.dp.toPx(), 7.dp.toPx()))
                    val badgeX = size.width - modeBadgeLayout.size.width - 10.dp.toPx()
                    drawText(modeBadgeLayout, topLeft = Offset(badgeX, 8.dp.toPx()))
                }
            },
    )
}

/**
 * Draws 1 px lines every stepPx across the scope, starting one step in. No line falls on the left
 * or top edge, and none at or beyond the far edges.
 */
private fun drawSubtleGrid(scope: DrawScope, color: Color, stepPx: Float) {
    var x = stepPx
    while (x < scope.size.width) {
        scope.drawLine(color = color, start = Offset(x, 0f), end = Offset(x, scope.size.height), strokeWidth = 1f)
        x += stepPx
    }
    var y = stepPx
    while (y < scope.size.height) {
        scope.drawLine(color = color, start = Offset(0f, y), end = Offset(scope.size.width, y), strokeWidth = 1f)
        y += stepPx
    }
}

/**
 * Builds an arrow that points up at zero rotation: the tip is one radius above the centre, the
 * rear corners are 0.78 r out and 0.82 r down, and a notch sits 0.42 r down. It then rotates the
 * arrow about the centre by rotationDeg (clockwise in Compose) and draws the fill followed by a
 * round-joined outline. The given path is reset first, so callers can reuse one Path.
 */
private fun drawDirectionalChevron(scope: DrawScope, path: Path, center: Offset, radius: Float, rotationDeg: Float, fillColor: Color, strokeColor: Color, strokeWidth: Float) {
    path.reset()
    path.moveTo(center.x, center.y - radius)
    path.lineTo(center.x + radius * 0.78f, center.y + radius * 0.82f)
    path.lineTo(center.x, center.y + radius * 0.42f)
    path.lineTo(center.x - radius * 0.78f, center.y + radius * 0.82f)
    path.close()

    scope.rotate(rotationDeg, center) {
        drawPath(path, color = fillColor)
        drawPath(path, color = strokeColor, style = Stroke(width = strokeWidth, join = StrokeJoin.Round))
    }
}
