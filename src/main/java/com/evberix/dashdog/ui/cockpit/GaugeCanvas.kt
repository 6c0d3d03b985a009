/*
 * Draws an analog gauge in Compose, split into a static dial and a live layer. The static dial is
 * the chassis, rim, track, warning and redline bands, ticks, scale numbers and top label;
 * bakeDialBitmap renders it once per cache pass into an offscreen bitmap. The live layer is the
 * progress arc, needle and centre readout, redrawn on every frame from frameState.
 * AnalogGaugeCanvas first rescales the config for the session's vehicle through
 * adaptGaugeConfigForVehicle, then builds brushes, sizes and styles inside drawWithCache. Its draw
 * lambda reads frameState.drawTick, so each tick repaints the live layer without re-baking the
 * dial.
 */
package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.protocol.AnalogGaugeConfig
import com.evberix.dashdog.protocol.SessionMetaMessage
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Motorsport GT-style analog gauge.
 *
 * @param [sessionMeta] Oturum başlığı — araç türüne ([sim]) ve [maxRpm]/[shiftRpm] değerlerine göre
 *   ölçek ve kırmızı bölge senkronize edilir.
 */
@Composable
fun AnalogGaugeCanvas(
    label: String,
    binding: String,
    config: AnalogGaugeConfig,
    frameState: CockpitFrameState,
    modifier: Modifier = Modifier,
    sessionMeta: SessionMetaMessage? = null,
) {
    // Read during composition, so palette colours are captured by the cache block and the baked
    // bitmap, not looked up again per frame.
    val palette = DashDogTheme.palette
    val textMeasurer = rememberTextMeasurer()
    // Keyed only on config, binding and the three session fields the adapter uses, so other
    // session-meta changes never rebuild the adapted config.
    val effectiveConfig = remember(config, binding, sessionMeta?.sim, sessionMeta?.maxRpm, sessionMeta?.shiftRpm) {
        adaptGaugeConfigForVehicle(binding, config, sessionMeta)
    }
    // Only the "core.rpm" binding gets the gear-plus-RPM centre readout and the larger hero text
    // factor.
    val isRpmDial = binding == "core.rpm"

    // Used under the value on non-RPM dials; it is measured once per cache pass further down,
    // because the unit text does not change with the reading.
    val unitStyle = TextStyle(
        color = palette.steelMuted,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.4.sp,
    )
    // "tnum" asks the font for tabular digits, so the RPM line keeps a steady width as its digits
    // change.
    val subRpmStyle = TextStyle(
        color = palette.steelMuted,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = "tnum",
        letterSpacing = 0.6.sp,
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .drawWithCache {
                // The bitmap needs whole, positive pixel dimensions, so a zero-sized layout is
                // still baked as at least 1×1.
                val widthPx = size.width.roundToInt().coerceAtLeast(1)
                val heightPx = size.height.roundToInt().coerceAtLeast(1)
                // The dial is sized from the shorter side. For example, a 300×200 px box gives
                // diameter 200 and radius 93, leaving a 7 px margin on the short edges; the 12 px
                // floor keeps tiny boxes drawable.
                val diameter = min(size.width, size.height)
                val radius = (diameter * 0.465f).coerceAtLeast(12f)
                // The bitmap is frame-sized and drawn at the origin, so this same centre lines up
                // the live arc and needle with the baked ticks.
                val center = Offset(size.width / 2f, size.height / 2f)

                // Baked inside the cache block rather than in onDrawBehind, so the costly tick and
                // label drawing runs only when the cache is rebuilt (for example on a size
                // change), not on each frame.
                val cachedBitmap = bakeDialBitmap(
                    frameWidth = widthPx,
                    frameHeight = heightPx,
                    center = center,
                    radius = radius,
                    label = label,
                    config = effectiveConfig,
                    oledBlack = palette.oledBlack,
                    carbonChassis = palette.carbonChassis,
                    panelBorder = palette.panelBorder,
                    topHighlight = palette.keycapTopHighlight,
                    trackColor = palette.panelSurface,
                    majorTickColor = palette.iceWhite,
                    minorTickColor = palette.dimmedTick,
                    labelColor = palette.steelMuted,
                    warningColor = palette.telemetryAmber,
                    redlineColor = palette.redlineCrimson,
                    isNightMode = palette.isNightMode,
                    textMeasurer = textMeasurer,
                    drawScope = this,
                )

                // Must match the arcRadius used in bakeDialBitmap, or the live fill would not sit
                // on top of the baked track.
                val arcRadius = radius * 0.865f
                val arcTopLeft = Offset(center.x - arcRadius, center.y - arcRadius)
                val arcSize = Size(arcRadius * 2f, arcRadius * 2f)

                // Config angles count clockwise from 12 o'clock, while Compose arcs start at 3
                // o'clock, hence the −90. A start of 150° becomes a canvas angle of 60°.
                val canvasStart = effectiveConfig.startAngleDeg - 90f

                // Düşük progress arcı — ince, premium çizgi
                val arcWidthPx = (radius * 0.046f).coerceIn(3.5f.dp.toPx(), 5.5f.dp.toPx())
                // Same width formula as the baked track, so the fill exactly covers it; the halo
                // stroke below is 2.4× wider and drawn underneath.
                val progressStroke = Stroke(width = arcWidthPx, cap = StrokeCap.Round)
                val progressHaloStroke = Stroke(width = arcWidthPx * 2.4f, cap = StrokeCap.Round)

                // Warning / redline eşikleri
                val effectiveMin = effectiveConfig.min
                val effectiveMax = effectiveConfig.max
                // The floor of 1 keeps the divisions below finite and positive even when max is
                // not above min.
                val span = (effectiveMax - effectiveMin).coerceAtLeast(1f)
                // Missing thresholds default to 75% and 90% of the span, for example 6000 and 7200
                // on a 0–8000 dial.
                val warnThreshold = effectiveConfig.warningValue ?: (effectiveMin + span * 0.75f)
                val redThreshold = effectiveConfig.redlineValue ?: (effectiveMin + span * 0.9f)
                // Clamping warnFrac to 0.05–0.92 and keeping redFrac at least 0.03 above it keeps
                // the gradient stops in ascending order. Preview numbers: 6500/8000 gives 0.8125
                // and 7200/8000 gives 0.9.
                val warnFrac = ((warnThreshold - effectiveMin) / span).coerceIn(0.05f, 0.92f)
                val redFrac = ((redThreshold - effectiveMin) / span).coerceIn(warnFrac + 0.03f, 0.99f)
                // A sweep gradient spans a full 360°, so value fractions are scaled by sweep/360.
                // With a 240° sweep, sweepFrac is 0.667 and the warning stop lands at 0.542 of the
                // circle, which is 195°, i.e. 0.8125 of 240°.
                val sweepFrac = (effectiveConfig.sweepAngleDeg / 360f).coerceIn(0.1f, 1f)

                // The speed brush differs from the other one only in a slightly earlier white stop
                // (0.82 vs 0.85) and a brighter start alpha. Stops past sweepFrac stay crimson,
                // and the fill never reaches them.
                val speedProgressBrush = if (binding == "core.speedKmh") {
                    Brush.sweepGradient(
                        0f to palette.iceWhite.copy(alpha = 0.55f),
                        (0.82f * warnFrac * sweepFrac) to palette.iceWhite,
                        (warnFrac * sweepFrac) to palette.telemetryAmber,
                        (redFrac * sweepFrac) to palette.redlineCrimson,
                        sweepFrac to palette.redlineCrimson,
                        1f to palette.redlineCrimson,
                        center = center,
                    )
                } else {
                    Brush.sweepGradient(
                        0f to palette.iceWhite.copy(alpha = 0.48f),
                        (warnFrac * 0.85f * sweepFrac) to palette.iceWhite,
                        (warnFrac * sweepFrac) to palette.telemetryAmber,
                        (redFrac * sweepFrac) to palette.redlineCrimson,
                        sweepFrac to palette.redlineCrimson,
                        1f to palette.redlineCrimson,
                        center = center,
                    )
                }
                // Halo alpha is lower in night mode and is multiplied up toward the red stops, so
                // the glow grows stronger as the fill nears the redline.
                val progressGlowAlpha = if (palette.isNightMode) 0.11f else 0.15f
                val progressHaloBrush = Brush.sweepGradient(
                    0f to palette.iceWhite.copy(alpha = progressGlowAlpha * 0.45f),
                    (warnFrac * 0.85f * sweepFrac) to palette.iceWhite.copy(alpha = progressGlowAlpha),
                    (warnFrac * sweepFrac) to palette.telemetryAmber.copy(alpha = progressGlowAlpha * 1.2f),
                    (redFrac * sweepFrac) to palette.redlineCrimson.copy(alpha = progressGlowAlpha * 1.45f),
                    sweepFrac to palette.redlineCrimson.copy(alpha = progressGlowAlpha * 1.45f),
                    1f to palette.redlineCrimson.copy(alpha = progressGlowAlpha * 1.45f),
                    center = center,
                )

                // İğne — keskin başlangıç, iğne boşluğu; üç katman (glow + bıçak + çekirdek)
                val needleInnerR = radius * 0.675f
                // The needle is a short vertical segment from 0.675 to 0.945 of the radius above
                // centre; rotating it by the target angle places it, and the hollow middle leaves
                // room for the centre readout.
                val needleOuterR = radius * 0.945f
                val needleStartILocal = Offset(center.x, center.y - needleInnerR)
                val needleEndILocal = Offset(center.x, center.y - needleOuterR)
                // The three widths are drawn widest first, so the thin core ends up on top of the
                // blade, which in turn sits on the glow.
                val pointerGlowWidth = 4.6f.dp.toPx()
                val pointerBladeWidth = 1.8f.dp.toPx()
                val pointerCoreWidth = 0.7f.dp.toPx()
                // The core takes translucent amber at night and near-white in day mode, on top of
                // whichever blade colour applies.
                val pointerCoreColor = if (palette.isNightMode) {
                    palette.telemetryAmber.copy(alpha = 0.70f)
                } else {
                    palette.iceWhite.copy(alpha = 0.90f)
                }

                // İğne renkleri — hız ibresi kokpit amber; devir ibresi GT beyaz → amber → kırmızı
                val speedPointerColor = palette.telemetryAmber
                // The speed needle has only two states, amber and the shared red pair, while the
                // other dials step through white, amber and red.
                val speedPointerGlow = palette.telemetryAmber.copy(alpha = 0.28f)

                val rpmNormalPointer = palette.iceWhite
                val rpmNormalGlow = palette.iceWhite.copy(alpha = 0.24f)
                val rpmWarnPointer = palette.telemetryAmber
                val rpmWarnGlow = palette.telemetryAmber.copy(alpha = 0.30f)
                val rpmRedPointer = palette.redlineCrimson
                val rpmRedGlow = palette.redlineCrimson.copy(alpha = 0.36f)

                // Merkez yazı stilleri — büyük, okunaklı, premium ağırlıklar
                val heroSp = (radius * (if (isRpmDial) 0.42f else 0.34f) / density)
                    .coerceIn(24f, 48f).sp
                val heroNormalStyle = TextStyle(
                    color = palette.iceWhite,
                    fontSize = heroSp,
                    fontWeight = FontWeight.Black,
                    fontFeatureSettings = "tnum",
                    letterSpacing = (-0.8f).sp,
                )
                // The warning and redline styles are copies that change only the colour, so all
                // three keep the same metrics and the layout does not shift between states.
                val heroWarnStyle = heroNormalStyle.copy(color = palette.telemetryAmber)
                val heroRedlineStyle = heroNormalStyle.copy(color = palette.redlineCrimson)

                val unitText = effectiveConfig.unit.uppercase()
                // Measured once per cache pass and reused every frame, since the unit string is
                // fixed for a given config.
                val unitLayout = textMeasurer.measure(unitText, unitStyle)

                // The hero text is lifted 4 dp so that the hero text and the smaller line placed
                // under it sit closer to the visual centre.
                val heroCenterShiftY = 4.dp.toPx()
                val unitGapY = 1.dp.toPx()

                // Everything above is computed once per cache pass; only this lambda runs on each
                // draw.
                onDrawBehind {
                    // Tick okunur; her karede çizim yeniden tetiklenir
                    frameState.drawTick.longValue
                    // Drawn first, so the fill and needle paint over the baked track and ticks.
                    drawImage(cachedBitmap)

                        val rawVal = frameState.resolveFloat(binding, true)
                        // norm may reach 1.015, so the needle can overshoot the end by 1.5% of the
                        // sweep (3.6° on a 240° dial), while the fill arc uses the clamped value
                        // and stops at the end.
                        val norm = ((rawVal - effectiveMin) / span).coerceIn(0f, 1.015f)
                        val normClamped = norm.coerceIn(0f, 1f)
                        val targetAngle = effectiveConfig.startAngleDeg + effectiveConfig.sweepAngleDeg * norm

                        val fillSweep = normClamped
                        // Without this guard, a round-capped arc of near-zero sweep would still
                        // show as a dot at the start of the track.
                        if (fillSweep > 0.005f) {
                            // Rotating by canvasStart makes the arc begin at angle 0, which is
                            // also where the sweep gradient starts, so the colour stops line up
                            // with value fractions.
                            withTransform({ rotate(canvasStart, center) }) {
                                val sweepDeg = effectiveConfig.sweepAngleDeg * fillSweep
                                // The halo is drawn before the main stroke so the thinner,
                                // brighter fill sits on top of it.
                                drawArc(
                                    brush = progressHaloBrush,
                                    startAngle = 0f,
                                    sweepAngle = sweepDeg,
                                    useCenter = false,
                                    topLeft = arcTopLeft,
                                    size = arcSize,
                                    style = progressHaloStroke,
                                )
                                drawArc(
                                    brush = speedProgressBrush,
                                    startAngle = 0f,
                                    sweepAngle = sweepDeg,
                                    useCenter = false,
                                    topLeft = arcTopLeft,
                                    size = arcSize,
                                    style = progressStroke,
                                )
                            }
                        }

                        // Thresholds are checked from highest to lowest, so a value at or above
                        // the redline always shows red even though it also passes the warning
                        // threshold.
                        val (pointerColor, pointerGlowColor) = if (binding == "core.speedKmh") {
                            if (rawVal >= redThreshold) {
                                rpmRedPointer to rpmRedGlow
                            } else {
                                speedPointerColor to speedPointerGlow
                            }
                        } else {
                            when {
                                rawVal >= redThreshold -> rpmRedPointer to rpmRedGlow
                                rawVal >= warnThreshold -> rpmWarnPointer to rpmWarnGlow
                                else -> rpmNormalPointer to rpmNormalGlow
                            }
                        }

                        // Angle 0 leaves the needle pointing to 12 o'clock, which matches the
                        // config's clockwise-from-12 angles used for canvasStart.
                        withTransform({ rotate(targetAngle, center) }) {
                            drawLine(
                                color = pointerGlowColor,
                                start = needleStartILocal,
                                end = needleEndILocal,
                                strokeWidth = pointerGlowWidth,
                                cap = StrokeCap.Round,
                            )
                            drawLine(
                                color = pointerColor,
                                start = needleStartILocal,
                                end = needleEndILocal,
                                strokeWidth = pointerBladeWidth,
                                cap = StrokeCap.Round,
                            )
                            drawLine(
                                color = pointerCoreColor,
                                start = needleStartILocal,
                                end = needleEndILocal,
                                strokeWidth = pointerCoreWidth,
                                cap = StrokeCap.Round,
                            )
                        }

                        if (effectiveConfig.showDigitalCenter) {
                            if (isRpmDial) {
                                // The centre shows the gear from the snapshot, coloured by the
                                // same RPM thresholds as the needle.
                                val gearStr = CockpitFrameState.formatGear(frameState.snapshot.gear)
                                val gearStyle = when {
                                    rawVal >= redThreshold -> heroRedlineStyle
                                    rawVal >= warnThreshold -> heroWarnStyle
                                    else -> heroNormalStyle
                                }
                                // Measured on every frame because the gear and colour can change
                                // on any tick.
                                val gearLayout = textMeasurer.measure(gearStr, gearStyle)
                                val gearX = center.x - gearLayout.size.width / 2f
                                val gearY = center.y - gearLayout.size.height / 2f - heroCenterShiftY
                                drawText(gearLayout, topLeft = Offset(gearX, gearY))

                                // Negative readings are shown as 0, and the value is rounded; for
                                // example, 6450.4 becomes "6450 RPM".
                                val innerText = "${rawVal.coerceAtLeast(0f).roundToInt()} RPM"
                                val innerLayout = textMeasurer.measure(innerText, subRpmStyle)
                                val innerX = center.x - innerLayout.size.width / 2f
                                // Stacked under the gear text with a 1 dp gap, using the gear's
                                // measured height.
                                val innerY = gearY + gearLayout.size.height + unitGapY
                                drawText(innerLayout, topLeft = Offset(innerX, innerY))
                            } else {
                                // Uses the config's decimals and clamps negatives to 0, like the
                                // RPM line.
                                val valText = CockpitFrameState.formatFixed(
                                    rawVal.coerceAtLeast(0f),
                                    effectiveConfig.decimals,
                                )
                                // Non-RPM hero text has no amber step; it turns red only at the
                                // redline.
                                val valStyle = when {
                                    rawVal >= redThreshold -> heroRedlineStyle
                                    else -> heroNormalStyle
                                }
                                val valLayout = textMeasurer.measure(valText, valStyle)
                                val valX = center.x - valLayout.size.width / 2f
                                val valY = center.y - valLayout.size.height / 2f - heroCenterShiftY
                                drawText(valLayout, topLeft = Offset(valX, valY))

                                // Reuses the unit layout measured in the cache block and places it
                                // directly under the value text.
                                val unitX = center.x - unitLayout.size.width / 2f
                                val unitY = valY + valLayout.size.height + unitGapY
                                drawText(unitLayout, topLeft = Offset(unitX, unitY))
                            }
                        }
                    }
                },
    )
}

/**
 * Oturum başlığındaki araç bilgisine göre okunabilir skala ve kırmızı bölge verir.
 */
private fun adaptGaugeConfigForVehicle(
    binding: String,
    base: AnalogGaugeConfig,
    meta: SessionMetaMessage?,
): AnalogGaugeConfig {
    // Without session metadata the caller's config is used unchanged.
    if (meta == null) return base
    // The sim name is trimmed and lowercased before matching, so case and stray spaces do not
    // affect the checks below.
    val sim = meta.sim.trim().lowercase()
    return when (binding) {
        "core.rpm" -> {
            val redMax = meta.maxRpm
            // A maxRpm of 500 or less is treated as unknown, and the base config is kept.
            if (redMax <= 500f) return base
            // Small engines get fixed dials; otherwise the dial rounds up to whole thousands. For
            // example, 7800 gives 8 steps, so an 8000 dial with 9 major and 4 minor ticks. 12500
            // gives 13000 with major ticks capped at 10 and 1 minor tick. Past 17000 the 18-step
            // cap keeps the dial at 18000.
            val (dialMax, majorTicks, minorTicks) = when {
                redMax <= 2400f -> Triple(2500f, 6, 4)
                redMax <= 3100f -> Triple(3000f, 7, 4)
                else -> {
                    val steps = kotlin.math.ceil(redMax / 1000.0).toInt().coerceIn(4, 18)
                    Triple(steps * 1000f, (steps + 1).coerceAtMost(10), if (steps > 9) 1 else 4)
                }
            }
            // shiftRpm is used only when it is at least 600 and below maxRpm; otherwise 90% of
            // maxRpm is taken. For example, maxRpm 7800 with shift 0 gives 7020.
            val shift = meta.shiftRpm.takeIf { it >= 600f && it < redMax } ?: redMax * 0.90f
            // The redline is kept within 55–96% of the dial, so the red band never vanishes or
            // fills the whole scale; 7020 fits inside 4400–7680 on an 8000 dial.
            val redline = shift.coerceIn(dialMax * 0.55f, dialMax * 0.96f)
            // Dial max is always at least 2500 here, so 45% of dial max stays below redline − 100
            // and the range is valid. Example: 7020 × 0.85 = 5967, which lies in 3600–6920.
            val warning = (redline * 0.85f).coerceIn(dialMax * 0.45f, redline - 100f)
            // copy keeps the base angles, unit, decimals and centre flag; only the scale and
            // thresholds change.
            base.copy(
                min = 0f,
                max = dialMax,
                majorTicks = majorTicks,
                minorTicks = minorTicks,
                warningValue = warning,
                redlineValue = redline,
            )
        }
        "core.speedKmh" -> {
            // Truck / araç sınıfı — düşük hız skala
            when {
                // Branches are tried in order, so any sim name containing "truck" takes this 0–140
                // scale before the later checks.
                sim == "ets2" || sim == "ats" || sim.contains("truck") -> base.copy(
                    min = 0f,
                    max = 140f,
                    majorTicks = 8,
                    minorTicks = 3,
                    warningValue = 90f,
                    redlineValue = 115f,
                )
                // Matches "f1" exactly or any name with the "f1_" prefix.
                sim == "f1" || sim.startsWith("f1_") -> base.copy(
                    min = 0f,
                    max = 360f,
                    majorTicks = 10,
                    minorTicks = 3,
                    warningValue = 300f,
                    redlineValue = 335f,
                )
                // The remaining listed sims share a 0–320 scale; unmatched sims keep the base
                // config.
                sim == "assetto_corsa" || sim == "acc" || sim.contains("forza") || sim == "iracing" -> base.copy(
                    min = 0f,
                    max = 320f,
                    majorTicks = 9,
                    minorTicks = 3,
                    warningValue = 260f,
                    redlineValue = 300f,
                )
                else -> base
            }
        }
        else -> base
    }
}

/**
 * Returns a new frame-sized bitmap holding every part of the dial that does not depend on the live
 * value. Its centre, radius, arc radius and arc width must follow the same formulas as
 * AnalogGaugeCanvas, so that the live fill and needle line up with it.
 */
private fun bakeDialBitmap(
    frameWidth: Int,
    frameHeight: Int,
    center: Offset,
    radius: Float,
    label: String,
    config: AnalogGaugeConfig,
    oledBlack: Color,
    carbonChassis: Color,
    panelBorder: Color,
    topHighlight: Color,
    trackColor: Color,
    majorTickColor: Color,
    minorTickColor: Color,
    labelColor: Color,
    warningColor: Color,
    redlineColor: Color,
    isNightMode: Boolean,
    textMeasurer: TextMeasurer,
    drawScope: CacheDrawScope,
): ImageBitmap {
    // Sized to the whole frame, so the caller can draw it at the origin without scaling.
    val bitmap = ImageBitmap(frameWidth, frameHeight, ImageBitmapConfig.Argb8888)
    val canvas = Canvas(bitmap)
    val scope = CanvasDrawScope()
    // Drawing through CanvasDrawScope onto the bitmap's canvas lets the ordinary DrawScope calls
    // be used offscreen. Density comes from the cache scope, so dp and sp convert exactly as they
    // do on screen.
    scope.draw(
        density = drawScope,
        layoutDirection = drawScope.layoutDirection,
        canvas = canvas,
        size = Size(frameWidth.toFloat(), frameHeight.toFloat()),
    ) {
        // Merkezden dışa carbon gradient
        val chassisBrush = Brush.radialGradient(
            0f to if (isNightMode) Color(0xFF0A0807) else Color(0xFF0D0F13),
            0.60f to carbonChassis,
            1f to oledBlack,
            center = center,
            radius = radius,
        )
        // The filled disc comes first; every later ring, band and tick is painted over it.
        drawCircle(brush = chassisBrush, radius = radius, center = center)

        // Kadin — içe üstte açık, alta koyu (cam hissi)
        val rimBrush = Brush.linearGradient(
            colors = listOf(
                topHighlight.copy(alpha = if (isNightMode) 0.55f else 0.85f),
                panelBorder,
                carbonChassis,
                panelBorder.copy(alpha = 0.65f),
            ),
            start = Offset(center.x - radius, center.y - radius),
            end = Offset(center.x + radius, center.y + radius),
        )
        // The stroke is centred 0.5 dp inside the radius with a 0.425 dp half-width, so the rim
        // stays just inside the disc edge.
        drawCircle(
            brush = rimBrush,
            radius = radius - 0.5f.dp.toPx(),
            center = center,
            style = Stroke(width = 0.85f.dp.toPx()),
        )
        // İç felt ring (tick başlangıcı yakınında)
        drawCircle(
            color = panelBorder.copy(alpha = 0.35f),
            radius = radius * 0.805f,
            center = center,
            style = Stroke(width = 0.75f.dp.toPx()),
        )

        // These four values repeat the live-layer formulas; changing one side alone would misalign
        // the track and the fill.
        val arcRadius = radius * 0.865f
        val arcTopLeft = Offset(center.x - arcRadius, center.y - arcRadius)
        val arcSize = Size(arcRadius * 2f, arcRadius * 2f)
        val canvasStart = config.startAngleDeg - 90f

        val arcWidthPx = (radius * 0.046f).coerceIn(3.5f.dp.toPx(), 5.5f.dp.toPx())
        // Baseline track
        drawArc(
            color = trackColor,
            startAngle = canvasStart,
            sweepAngle = config.sweepAngleDeg,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = arcWidthPx, cap = StrokeCap.Round),
        )

        val effectiveMin = config.min
        val effectiveMax = config.max
        // The floor of 1 guards the divisions against an empty or inverted range.
        val span = (effectiveMax - effectiveMin).coerceAtLeast(1f)

        // Warning bandı
        if (config.warningValue != null) {
            // The band runs from the warning value to the redline, or to max when no redline is
            // set, and is skipped when it would be empty or reversed. Preview: fractions
            // 0.8125–0.9 give a start offset of 195° and a sweep of 21°.
            val warn = config.warningValue!!
            val end = config.redlineValue ?: effectiveMax
            if (end > warn) {
                val wFrac = ((warn - effectiveMin) / span).coerceIn(0f, 1f)
                val eFrac = ((end - effectiveMin) / span).coerceIn(0f, 1f)
                drawArc(
                    color = warningColor.copy(alpha = 0.24f),
                    startAngle = canvasStart + config.sweepAngleDeg * wFrac,
                    sweepAngle = config.sweepAngleDeg * (eFrac - wFrac),
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = Stroke(width = arcWidthPx, cap = StrokeCap.Butt),
                )
            }
        }
        // Redline bandı — kırmızı okunur yay
        if (config.redlineValue != null) {
            // The red band runs from the redline to the end of the sweep; butt caps keep both ends
            // exactly on the values. A fraction of 0.9 on a 240° sweep starts 216° in and spans
            // 24°.
            val redStart = ((config.redlineValue!! - effectiveMin) / span).coerceIn(0f, 1f)
            drawArc(
                color = redlineColor.copy(alpha = 0.52f),
                startAngle = canvasStart + config.sweepAngleDeg * redStart,
                sweepAngle = config.sweepAngleDeg * (1f - redStart),
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(width = arcWidthPx, cap = StrokeCap.Butt),
            )
        }

        // With 9 major and 4 minor ticks there are 8 × 5 = 40 segments and 41 ticks, and every 5th
        // tick is major. The floor of 2 keeps totalSegments at 1 or more for the division below.
        val majorCount = config.majorTicks.coerceAtLeast(2)
        val minorCount = config.minorTicks.coerceAtLeast(0)
        val totalSegments = (majorCount - 1) * (minorCount + 1)
        val majorTickLenPx = (radius * 0.082f).coerceIn(5f.dp.toPx(), 9.5f.dp.toPx())
        val minorTickLenPx = (radius * 0.042f).coerceIn(2.5f.dp.toPx(), 4.8f.dp.toPx())
        val majorStroke = 1.4f.dp.toPx()
        val minorStroke = 0.85f.dp.toPx()
        // Ticks reach inward from 0.945 of the radius, the same radius as the needle tip, and the
        // scale numbers sit further in at 0.705.
        val tickOuterRadius = radius * 0.945f
        val labelRadius = radius * 0.705f
        // Label size follows the radius, converted from px through density, and is clamped to
        // 8.5–11.5 sp.
        val labelFontSp = (radius * 0.105f / density).coerceIn(8.5f, 11.5f).sp
        // Dials of 2000 and above are labelled in thousands; an 8000 dial with 9 majors reads 0 to
        // 8.
        val scaleDivisor = if (config.max >= 2000f) 1000f else 1f

        for (i in 0..totalSegments) {
            val frac = i.toFloat() / totalSegments
            val value = effectiveMin + frac * span
            val isMajor = (i % (minorCount + 1)) == 0
            val angle = canvasStart + config.sweepAngleDeg * frac
            // Canvas angles use 0° at +x with y pointing down, so cos and sin here place points
            // clockwise, matching drawArc.
            val rad = Math.toRadians(angle.toDouble())
            val cosA = cos(rad).toFloat()
            val sinA = sin(rad).toFloat()

            // A tick exactly at the redline value counts as inside it; both the tick and its label
            // turn red.
            val inRedline = config.redlineValue != null && value >= config.redlineValue!!
            val lineColor = when {
                inRedline && isMajor -> redlineColor
                inRedline -> redlineColor.copy(alpha = 0.65f)
                isMajor -> majorTickColor
                else -> minorTickColor
            }
            val lineStroke = if (isMajor) majorStroke else minorStroke
            val innerRadius = tickOuterRadius - (if (isMajor) majorTickLenPx else minorTickLenPx)

            drawLine(
                color = lineColor,
                start = Offset(center.x + tickOuterRadius * cosA, center.y + tickOuterRadius * sinA),
                end = Offset(center.x + innerRadius * cosA, center.y + innerRadius * sinA),
                strokeWidth = lineStroke,
                cap = StrokeCap.Round,
            )

            if (isMajor) {
                val text = if (scaleDivisor > 1f) {
                    val scaled = value / scaleDivisor
                    // Values within 0.05 of a whole number print as integers; others print with
                    // one decimal. A 2500 dial with 6 majors steps by 500 and prints "0.5".
                    // Locale.US keeps the '.' separator on any device.
                    if (kotlin.math.abs(scaled - scaled.roundToInt()) < 0.05f) {
                        scaled.roundToInt().toString()
                    } else {
                        String.format(Locale.US, "%.1f", scaled)
                    }
                } else {
                    value.roundToInt().toString()
                }
                // Measured once per major tick on each bake, never per frame.
                val textLayout = textMeasurer.measure(
                    text,
                    TextStyle(
                        color = if (inRedline) redlineColor else labelColor,
                        fontSize = labelFontSp,
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                )
                // The label's measured box is centred on its point on the label circle.
                val labelX = center.x + labelRadius * cosA - textLayout.size.width / 2f
                val labelY = center.y + labelRadius * sinA - textLayout.size.height / 2f
                drawText(textLayout, topLeft = Offset(labelX, labelY))
            }
        }

        // Üst birincil etiket (küçük, premium aralıklı)
        if (label.isNotBlank()) {
            val labelText = label.uppercase()
            val labelLayout = textMeasurer.measure(
                labelText,
                TextStyle(
                    color = labelColor,
                    fontSize = 8.5f.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp,
                ),
            )
            val labelX = center.x - labelLayout.size.width / 2f
            // The top label's upper edge sits 0.37 of the radius above centre, inside the tick
            // ring.
            val labelY = center.y - radius * 0.370f
            drawText(labelLayout, topLeft = Offset(labelX, labelY))
        }
    }
    return bitmap
}

/**
 * A fixed 0–8000 RPM config with no session meta, so adaptGaugeConfigForVehicle returns it
 * unchanged.
 */
@Preview(showBackground = true)
@Composable
private fun AnalogGaugeCanvasPreview() {
    val frameState = CockpitFrameState().apply {
        // snapshot.rpm and smoothedRpm are given the same value, so the preview reading is the
        // same whichever of them the frame state reports.
        snapshot.rpm = 6450f
        smoothedRpm = 6450f
        snapshot.maxRpm = 8000f
    }
    DashDogTheme(false) {
        AnalogGaugeCanvas(
            label = "RPM",
            binding = "core.rpm",
            config = AnalogGaugeConfig(
                min = 0f,
                max = 8000f,
                unit = "RPM",
                majorTicks = 9,
                minorTicks = 4,
                startAngleDeg = 150f,
                sweepAngleDeg = 240f,
                warningValue = 6500f,
                redlineValue = 7200f,
                showDigitalCenter = true,
                decimals = 0,
            ),
            frameState = frameState,
        )
    }
}
