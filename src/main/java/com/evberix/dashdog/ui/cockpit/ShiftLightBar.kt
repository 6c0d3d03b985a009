/*
 * Draws a horizontal shift-light bar whose LED segments fill left to right as smoothed RPM climbs
 * from a shift-start fraction of max RPM towards the top. Each segment is coloured green, amber or
 * red by its position, and an optional gear well and RPM readout sit beside the bar. Sizes, styles
 * and colours are worked out once inside drawWithCache. Only the per-frame drawing runs in
 * onDrawBehind, which reads frameState's tick, smoothed RPM and snapshot. At the limiter, every
 * segment and the gear readout flash together unless reducedMotion is set.
 */
package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.protocol.GearShiftBarConfig
import kotlin.math.roundToInt

@Composable
fun ShiftLightBarCanvas(
    config: GearShiftBarConfig,
    frameState: CockpitFrameState,
    reducedMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = DashDogTheme.palette

    // Kept across recompositions so the measure calls made on every frame inside the draw block
    // can reuse it.
    val textMeasurer = rememberTextMeasurer()

    // The gear scale is clamped to 0.8–2.0 before multiplying by 22, so the gear text ranges from
    // 17.6sp to 44sp; "tnum" gives digits equal widths so the text does not shift as values
    // change.
    val gearTextStyle = TextStyle(
        color = palette.iceWhite,
        fontSize = (config.gearFontScale.coerceIn(0.8f, 2.0f) * 22f).sp,
        fontWeight = FontWeight.Black,
        fontFeatureSettings = "tnum",
    )
    // Same gear style in crimson, used only during the lit phase of the limiter flash.
    val gearLimiterStyle = gearTextStyle.copy(color = palette.redlineCrimson)

    val rpmTextStyle = TextStyle(
        color = palette.steelMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
        letterSpacing = 0.6.sp,
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .cockpitModuleChrome(palette.carbonChassis)
            .drawWithCache {
                // The count is clamped to 4–24, so segment width never divides by zero and never
                // gets absurdly thin.
                val ledCount = config.ledCount.coerceIn(4, 24)

                val padH = 10.dp.toPx()
                val padV = 6.dp.toPx()
                val wellPadH = 5.dp.toPx()
                val wellPadV = 4.dp.toPx()
                val gap = 4.5f.dp.toPx()
                val wellCorner = CornerRadius(6.dp.toPx())
                val wellStroke = Stroke(0.85f.dp.toPx())
                val unlitStroke = Stroke(0.65f.dp.toPx())

                val showSideGear = config.showGearBox
                // With the gear box, 62dp is reserved on the left for its 52dp well; the RPM text
                // then sits under the housing instead of taking a 76dp slot on the right.
                val sideReserve = if (showSideGear) 62.dp.toPx() else 0f
                val rpmReserve = if (config.showRpmText && !showSideGear) 76.dp.toPx() else 0f
                val housingLeft = padH + sideReserve
                // Floored at 48px so the housing keeps some width even when the reserves exceed
                // the canvas.
                val housingW = (size.width - padH * 2f - sideReserve - rpmReserve).coerceAtLeast(48f)
                val availH = size.height - padV * 2f
                val rpmTextGap = if (config.showRpmText && showSideGear) 13.dp.toPx() else 0f
                val housingAvailH = availH - rpmTextGap
                val minHousingH = 14.dp.toPx()
                // Height stays between 14dp and 24dp, even if that overflows a very short canvas.
                val housingH = housingAvailH.coerceIn(minHousingH, 24.dp.toPx())
                // The housing is pinned to the top padding when RPM text must fit beneath it;
                // otherwise it is centred vertically.
                val housingTop = if (config.showRpmText && showSideGear) padV else (size.height - housingH) / 2f

                val ledsLeft = housingLeft + wellPadH
                val ledsW = (housingW - wellPadH * 2f).coerceAtLeast(32f)
                // The gaps are subtracted before dividing; for example, 300px of LEDs with 10
                // segments and a 4.5px gap gives (300 − 9 × 4.5) / 10 = 25.95px per segment.
                val segWidth = (ledsW - (ledCount - 1) * gap) / ledCount
                val minSegHeight = 5.dp.toPx()
                val segHeight = (housingH - wellPadV * 2f).coerceIn(minSegHeight, 10.dp.toPx())
                val ledsTop = housingTop + (housingH - segHeight) / 2f
                // The radius is capped by width so narrow segments stay rounded rectangles; for
                // example, height 10 and width 8 give min(4.8, 3.6) = 3.6.
                val ledRadius = (0.48f * segHeight).coerceAtMost(0.45f * segWidth)
                val ledCorner = CornerRadius(ledRadius)

                val outerExpandX = 2.6f.dp.toPx()
                val outerExpandY = 3.2f.dp.toPx()
                val innerExpandX = 1.2f.dp.toPx()
                val innerExpandY = 1.6f.dp.toPx()
                // The bloom corners grow by half the vertical expansion so the halo follows the
                // segment's rounding.
                val outerCorner = CornerRadius(ledRadius + outerExpandY * 0.5f)
                val innerCorner = CornerRadius(ledRadius + innerExpandY * 0.5f)

                val gearWellW = 52.dp.toPx()
                val gearWellH = (size.height - padV * 2f).coerceAtLeast(24f)

                val startPct = config.shiftStartPct
                // Redline is forced at least 0.02 above shift start, so amber always has a band;
                // for example, start 0.70 and redline 0.70 become redline 0.72 with the mid point
                // at 0.71.
                val redPct = config.redlinePct.coerceAtLeast(startPct + 0.02f)
                val midPct = (startPct + redPct) * 0.5f
                // In night mode every bloom alpha drops to 70%.
                val bloomScale = if (palette.isNightMode) 0.70f else 1.0f

                val emeraldOuter = palette.shiftEmerald.copy(alpha = 0.13f * bloomScale)
                val emeraldInner = palette.shiftEmerald.copy(alpha = 0.28f * bloomScale)
                val amberOuter = palette.telemetryAmber.copy(alpha = 0.14f * bloomScale)
                val amberInner = palette.telemetryAmber.copy(alpha = 0.30f * bloomScale)
                val crimsonOuter = palette.redlineCrimson.copy(alpha = 0.16f * bloomScale)
                val crimsonInner = palette.redlineCrimson.copy(alpha = 0.34f * bloomScale)
                val whiteOuter = palette.iceWhite.copy(alpha = 0.14f * bloomScale)
                val whiteInner = palette.iceWhite.copy(alpha = 0.28f * bloomScale)

                val unlitFill = palette.panelSurface.copy(alpha = 0.78f)
                val unlitBorder = palette.panelBorder.copy(alpha = 0.70f)

                // Everything above is cached per size; this block runs on every draw and holds all
                // state-dependent work.
                onDrawBehind {
                    // Read the tick so every frame invalidates this draw.
                    @Suppress("UNUSED_VARIABLE")
                    frameState.drawTick.longValue
                    val snap = frameState.snapshot
                    // The floor of 1000 keeps the divisor away from zero when the snapshot has no
                    // max RPM yet.
                    val maxRpm = snap.maxRpm.coerceAtLeast(1000f)
                    // The cap at 1.05 rather than 1 still leaves values past the 0.995 limiter
                    // threshold reachable.
                    val rpmPct = (frameState.smoothedRpm / maxRpm).coerceIn(0f, 1.05f)

                    drawRoundRect(
                        color = palette.recessedWell,
                        topLeft = Offset(housingLeft, housingTop),
                        size = Size(housingW, housingH),
                        cornerRadius = wellCorner,
                    )
                    drawRoundRect(
                        color = palette.panelBorder,
                        topLeft = Offset(housingLeft, housingTop),
                        size = Size(housingW, housingH),
                        cornerRadius = wellCorner,
                        style = wellStroke,
                    )

                    // The limiter needs the config flag and RPM at 99.5% of max or above; 7950 of
                    // 8000 gives 0.994 and does not trigger it.
                    val isLimiter = config.flashOnLimiter && rpmPct >= 0.995f
                    // The phase flips every 50ms of frame time, a 100ms blink; with reduced motion
                    // or off the limiter it stays on.
                    val flashPhaseOn = if (reducedMotion || !isLimiter) {
                        true
                    } else {
                        (frameState.frameNanos / 50_000_000L) % 2L == 0L
                    }

                    val activeFrac = ((rpmPct - startPct) / (1f - startPct)).coerceIn(0f, 1f)
                    // litCount is 0 below the start. At exactly the start, 0 rounds up to 1, so
                    // the first LED lights at the threshold. With start 0.6, rpmPct 0.8 and 10
                    // LEDs, the active fraction is 0.5 and 5 segments light.
                    val litCount = if (rpmPct < startPct) 0 else (ledCount * activeFrac).roundToInt().coerceIn(1, ledCount)

                    for (i in 0 until ledCount) {
                        val segLeft = ledsLeft + i * (segWidth + gap)
                        // Each segment's colour comes from its fixed position, not from current
                        // RPM. With start 0.6, redline 0.9 (mid 0.75) and 10 LEDs, the positions
                        // are 0.6 + 0.04i: segments 0–3 are green, 4–7 amber and 8–9 red.
                        val segPosPct = startPct + (i.toFloat() / ledCount) * (1f - startPct)
                        // At the limiter, all segments follow the flash phase together and ignore
                        // litCount.
                        val isLit = if (isLimiter) flashPhaseOn else i < litCount

                        if (!isLit) {
                            drawRoundRect(
                                color = unlitFill,
                                topLeft = Offset(segLeft, ledsTop),
                                size = Size(segWidth, segHeight),
                                cornerRadius = ledCorner,
                            )
                            drawRoundRect(
                                color = unlitBorder,
                                topLeft = Offset(segLeft, ledsTop),
                                size = Size(segWidth, segHeight),
                                cornerRadius = ledCorner,
                                style = unlitStroke,
                            )
                            // Unlit segments get only the dim fill and border and skip the colour
                            // logic and blooms.
                            continue
                        }

                        val fillColor: Color
                        val outerBloom: Color
                        val innerBloom: Color

                        when {
                            isLimiter -> {
                                val centerStart = ledCount / 3
                                // The centre band runs from ledCount/3 to ledCount*2/3 inclusive,
                                // which is segments 3–6 for 10 LEDs. In day mode those flash white
                                // among crimson; at night everything is crimson.
                                val centerBand = i <= (ledCount * 2 / 3) && (centerStart <= i)
                                if (centerBand && !palette.isNightMode) {
                                    fillColor = palette.iceWhite
                                    outerBloom = whiteOuter
                                    innerBloom = whiteInner
                                } else {
                                    fillColor = palette.redlineCrimson
                                    outerBloom = crimsonOuter
                                    innerBloom = crimsonInner
                                }
                            }

                            segPosPct >= redPct -> {
                                fillColor = palette.redlineCrimson
                                outerBloom = crimsonOuter
                                innerBloom = crimsonInner
                            }

                            segPosPct >= midPct -> {
                                fillColor = palette.telemetryAmber
                                outerBloom = amberOuter
                                innerBloom = amberInner
                            }

                            else -> {
                                fillColor = palette.shiftEmerald
                                outerBloom = emeraldOuter
                                innerBloom = emeraldInner
                            }
                        }

                        // The outer bloom, inner bloom and fill are drawn in that order, so the
                        // solid segment sits on top of its halo.
                        drawRoundRect(
                            color = outerBloom,
                            topLeft = Offset(segLeft - outerExpandX, ledsTop - outerExpandY),
                            size = Size(segWidth + outerExpandX * 2f, segHeight + outerExpandY * 2f),
                            cornerRadius = outerCorner,
                        )
                        drawRoundRect(
                            color = innerBloom,
                            topLeft = Offset(segLeft - innerExpandX, ledsTop - innerExpandY),
                            size = Size(segWidth + innerExpandX * 2f, segHeight + innerExpandY * 2f),
                            cornerRadius = innerCorner,
                        )
                        drawRoundRect(
                            color = fillColor,
                            topLeft = Offset(segLeft, ledsTop),
                            size = Size(segWidth, segHeight),
                            cornerRadius = ledCorner,
                        )
                    }

                    if (showSideGear) {
                        drawRoundRect(
                            color = palette.recessedWell,
                            topLeft = Offset(padH, padV),
                            size = Size(gearWellW, gearWellH),
                            cornerRadius = wellCorner,
                        )
                        // The border and text turn crimson only in the lit half of the flash, so
                        // they blink in step with the LEDs.
                        val gearBorder = if (isLimiter && flashPhaseOn) {
                            palette.redlineCrimson.copy(alpha = 0.65f)
                        } else {
                            palette.panelBorder
                        }
                        drawRoundRect(
                            color = gearBorder,
                            topLeft = Offset(padH, padV),
                            size = Size(gearWellW, gearWellH),
                            cornerRadius = wellCorner,
                            style = wellStroke,
                        )
                        // The gear string is measured each frame because the gear can change
                        // between frames.
                        val gearStr = CockpitFrameState.formatGear(snap.gear)
                        val gLayout = textMeasurer.measure(
                            gearStr,
                            style = if (isLimiter && flashPhaseOn) gearLimiterStyle else gearTextStyle,
                        )
                        val gx = padH + (gearWellW - gLayout.size.width) / 2f
                        // The text is centred on the whole canvas height; the well spans the
                        // height minus equal padding, so the centre matches.
                        val gy = (size.height - gLayout.size.height) / 2f
                        drawText(gLayout, topLeft = Offset(gx, gy))
                    }

                    if (config.showRpmText) {
                        // The readout shows the same smoothed value that drives the LEDs, rounded
                        // to a whole RPM.
                        val rpmStr = "${frameState.smoothedRpm.roundToInt()} RPM"
                        val rLayout = textMeasurer.measure(rpmStr, style = rpmTextStyle)
                        val rx = size.width - padH - rLayout.size.width
                        // Under the housing, the text is bottom-aligned to the padding and nudged
                        // 2dp lower; otherwise it is vertically centred in the right-hand slot.
                        val ry = if (showSideGear) {
                            (size.height - padV) - rLayout.size.height + 2.dp.toPx()
                        } else {
                            (size.height - rLayout.size.height) / 2f
                        }
                        drawText(rLayout, topLeft = Offset(rx, ry))
                    }
                }
            },
    )
}
