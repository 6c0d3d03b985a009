/*
 * Draws three cockpit telemetry widgets: a numeric readout, a bar meter and a truck job/navigation
 * panel. Each reads live values from a CockpitFrameState during the draw phase. Reading `drawTick`
 * inside `onDrawBehind` lets each frame repaint the canvas without recomposing the composable.
 * Work that depends only on size, styles and labels (dp-to-px conversions, label layouts, derived
 * colours) is done once in the `drawWithCache` block. Text whose content changes every frame is
 * measured inside `onDrawBehind`. The readout and the bar meter colour their value the same way:
 * the danger threshold is checked before the warning threshold, `invertThresholds` flips the
 * comparison to `<=`, and a crossed threshold adds a coloured strip along the top edge.
 */
package com.evberix.dashdog.ui.cockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.protocol.BarMeterConfig
import com.evberix.dashdog.protocol.NumericReadoutConfig
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.TruckJobNavConfig
import kotlin.math.roundToInt

// ══════════════════════════════════════════════════════════════════════════════
//  1) NUMERIC READOUT
// ══════════════════════════════════════════════════════════════════════════════

@Composable
fun NumericReadoutCanvas(
    label: String,
    binding: String,
    config: NumericReadoutConfig,
    frameState: CockpitFrameState,
    modifier: Modifier = Modifier
) {
    val palette = DashDogTheme.palette
    // The remembered measurer serves two phases. In the cache block it measures the static label
    // and unit; in every frame it measures the changing value text.
    val textMeasurer = rememberTextMeasurer()

    val labelStyle = TextStyle(
        color = palette.steelMuted,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.1.sp
    )

    // Rozmiar cyfr zależny od formatu i skali (gear największy)
    val valSizeSp = when {
        // The format check comes first, so "gear" is always 60sp whatever fontScale is. For the
        // other formats, fontScale 1.8 falls to the second scale branch and gives 27sp, and
        // fontScale 1.2 gives 21sp.
        config.format == "gear" -> 60.sp
        config.fontScale >= 2.2f -> 44.sp
        config.fontScale >= 1.5f -> 27.sp
        else -> 21.sp
    }
    // "tnum" asks for tabular (equal-width) digits, so the value text keeps its width as digits
    // change. The gear format and fontScale ≥ 2.2 are tightened by -0.6sp of letter spacing.
    val valStyleNormal = TextStyle(
        color = palette.iceWhite,
        fontSize = valSizeSp,
        fontWeight = if (config.format == "gear") FontWeight.Black else FontWeight.Bold,
        fontFeatureSettings = "tnum",
        letterSpacing = if (config.format == "gear" || config.fontScale >= 2.2f) (-0.6).sp else 0.sp
    )
    // The warn, danger and emerald styles differ from the normal style only in colour. One of them
    // is chosen per frame by the threshold logic below.
    val valStyleWarn = valStyleNormal.copy(color = palette.telemetryAmber)
    val valStyleDanger = valStyleNormal.copy(color = palette.redlineCrimson)
    val valStyleEmerald = valStyleNormal.copy(color = palette.shiftEmerald)

    val unitStyle = TextStyle(
        color = palette.steelMuted,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .cockpitModuleChrome(palette.panelSurface)
            .drawWithCache {
                // These dp-to-px conversions run once per cache build, not per frame. The cache
                // block reruns when the drawing size changes.
                val innerPad = 9.dp.toPx()
                val accentStripH = 2.dp.toPx()
                val accentGlowH = 8.dp.toPx()
                val accentStripInset = 10.dp.toPx()
                val accentCorner = CornerRadius(1.dp.toPx(), 1.dp.toPx())
                val valDyOffset = 5.dp.toPx()

                // Layout and UnitLayout memoization inside drawWithCache scope
                val labelLayout = if (label.isNotBlank()) {
                    // The label is uppercased and measured once per cache build. A blank label
                    // yields null and is then skipped when drawing, so it takes no space.
                    textMeasurer.measure(label.uppercase(), labelStyle)
                } else null

                val unitLayout = if (config.unit.isNotBlank()) {
                    // The unit follows the same rule as the label: it is measured once, and a
                    // blank unit draws nothing.
                    textMeasurer.measure(config.unit.uppercase(), unitStyle)
                } else null

                // Pre-compute accent colors for washes
                val emeraldArcWash = palette.shiftEmerald.copy(alpha = 0.08f)
                // Each wash is a faint tint of its accent colour, painted in an 8dp band at the
                // top edge when that accent is active. The alphas are 0.08, 0.09 and 0.11.
                val amberArcWash = palette.telemetryAmber.copy(alpha = 0.09f)
                val crimsonArcWash = palette.redlineCrimson.copy(alpha = 0.11f)

                // Everything below runs on every draw pass, so the value, its formatting and the
                // alert colour are recomputed for each frame.
                onDrawBehind {
                    // Odczyt drawTick wiąże przerysowanie z kolejnymi klatkami
                    @Suppress("UNUSED_VARIABLE")
                    val tick = frameState.drawTick.longValue

                    // Thresholds are compared against the unsmoothed value. The displayed text
                    // comes separately from formatValue, which uses the same binding and config.
                    val rawValue = frameState.resolveFloat(binding, smoothed = false)
                    val formattedValue = frameState.formatValue(binding, config)

                    // These two vars are set as side effects inside the `when` branches below. If
                    // alertColor is still null afterwards, no accent strip or wash is drawn.
                    var alertColor: Color? = null
                    var wash: Color? = null
                    val activeValStyle = when {
                        // "delta_ms" has its own colour rules, and the warning threshold and
                        // invertThresholds are not consulted for it.
                        config.format == "delta_ms" -> {
                            when {
                                rawValue < 0f -> { alertColor = palette.shiftEmerald; wash = emeraldArcWash; valStyleEmerald }
                                // Branch order matters here. A negative value is emerald. A value
                                // above dangerThreshold×1000 is crimson; with the default 750 that
                                // limit is 750000. Any other positive value is amber, and exactly
                                // zero stays normal.
                                rawValue > ((config.dangerThreshold ?: 750f) * 1_000f) -> { alertColor = palette.redlineCrimson; wash = crimsonArcWash; valStyleDanger }
                                rawValue > 0f -> { alertColor = palette.telemetryAmber; wash = amberArcWash; valStyleWarn }
                                else -> valStyleNormal
                            }
                        }
                        // Danger is tested before warning, so a value past both thresholds shows
                        // crimson. With invertThresholds the test becomes `<=`. For example,
                        // danger 5 and value 3 gives crimson.
                        config.dangerThreshold != null && (if (config.invertThresholds) rawValue <= config.dangerThreshold!! else rawValue >= config.dangerThreshold!!) -> {
                            alertColor = palette.redlineCrimson; wash = crimsonArcWash; valStyleDanger
                        }
                        // The warning branch is reached only when danger did not match. With
                        // invertThresholds, warning 15, danger 5 and value 10, this branch gives
                        // amber.
                        config.warningThreshold != null && (if (config.invertThresholds) rawValue <= config.warningThreshold!! else rawValue >= config.warningThreshold!!) -> {
                            alertColor = palette.telemetryAmber; wash = amberArcWash; valStyleWarn
                        }
                        else -> valStyleNormal
                    }
                    if (alertColor != null) {
                        // The strip is inset 10dp from each side, so a 160dp-wide module gets a
                        // 140dp strip. It never shrinks below 8px.
                        val stripW = (size.width - accentStripInset * 2f).coerceAtLeast(8f)
                        val arcWash = wash
                        if (arcWash != null) {
                            // The wash is painted before the strip so the solid strip lies on top
                            // of the tinted band.
                            drawRect(
                                color = arcWash,
                                topLeft = Offset(0f, 0f),
                                size = androidx.compose.ui.geometry.Size(size.width, accentGlowH)
                            )
                        }
                        drawRoundRect(
                            color = alertColor,
                            topLeft = Offset(accentStripInset, 0f),
                            size = androidx.compose.ui.geometry.Size(stripW, accentStripH),
                            cornerRadius = accentCorner
                        )
                    }

                    if (labelLayout != null) {
                        // The label sits at 0.72 of the inner padding from the top, leaving room
                        // above the centred value.
                        drawText(labelLayout, topLeft = Offset(innerPad, innerPad * 0.72f))
                    }

                    if (unitLayout != null) {
                        // The unit is right-aligned against the inner padding, on the same top
                        // line as the label.
                        drawText(
                            unitLayout,
                            topLeft = Offset(size.width - innerPad - unitLayout.size.width, innerPad * 0.72f)
                        )
                    }

                    // The value is measured every frame because its text and chosen style can
                    // change between frames.
                    val valLayout = textMeasurer.measure(formattedValue, activeValStyle)
                    // Any align value other than "left" or "right" centres the text. For "right",
                    // the left edge is held at innerPad at minimum, so wide text starts at the
                    // padding. The centred position has no such floor.
                    val dx = when (config.align) {
                        "left" -> innerPad
                        "right" -> (size.width - innerPad - valLayout.size.width).coerceAtLeast(innerPad)
                        else -> (size.width - valLayout.size.width) / 2f
                    }
                    // The value is centred vertically and then pushed 5dp down to clear the label
                    // row. It is never placed above innerPad.
                    val dy = ((size.height - valLayout.size.height) / 2f + valDyOffset).coerceAtLeast(innerPad)
                    drawText(valLayout, topLeft = Offset(dx, dy))
                }
            }
    )
}

// ══════════════════════════════════════════════════════════════════════════════
//  2) BAR METER
// ══════════════════════════════════════════════════════════════════════════════

@Composable
fun BarMeterCanvas(
    label: String,
    binding: String,
    config: BarMeterConfig,
    accentOverride: Color? = null,
    frameState: CockpitFrameState,
    modifier: Modifier = Modifier,
    sessionMeta: SessionMetaMessage? = null
) {
    val palette = DashDogTheme.palette
    val textMeasurer = rememberTextMeasurer()

    // Dla paliwa skala i progi wynikają z pojemności zbiornika z sesji (jeśli > 10 L)
    val dynamicMax = if (binding == "fluids.fuelLiters" && (sessionMeta?.fuelCapacityL ?: 0f) > 10f) {
        // The `!!` cannot throw here because the condition only passes when sessionMeta is
        // non-null with a capacity above 10.
        sessionMeta!!.fuelCapacityL
    } else {
        config.max
    }

    // For the fuel binding with a known tank above 10 L, the scale and thresholds follow the tank
    // size. A 400 L tank gives max 400, warning 80 and danger 40. These values are then compared
    // with invertThresholds like any other bar.
    val dynamicWarn = if (binding == "fluids.fuelLiters" && (sessionMeta?.fuelCapacityL ?: 0f) > 10f) {
        dynamicMax * 0.20f // 20% pojemności
    } else {
        config.warningThreshold
    }

    val dynamicDanger = if (binding == "fluids.fuelLiters" && (sessionMeta?.fuelCapacityL ?: 0f) > 10f) {
        dynamicMax * 0.10f // 10% pojemności
    } else {
        config.dangerThreshold
    }

    val labelStyle = TextStyle(
        color = palette.steelMuted,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.1.sp
    )

    // This style is used only for the value text that the horizontal layout draws in the top-right
    // corner.
    val valStyle = TextStyle(
        color = palette.iceWhite,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = "tnum"
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .cockpitModuleChrome(palette.panelSurface)
            .drawWithCache {
                // The geometry constants are converted once per cache build and reused by both
                // orientations below.
                val innerPad = 9.dp.toPx()
                val wellPad = 3.dp.toPx()
                val wellRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                val segRadius = CornerRadius(2.5.dp.toPx(), 2.5.dp.toPx())
                val wellStroke = Stroke(width = 0.85.dp.toPx())
                val accentStripH = 2.dp.toPx()
                val accentStripInset = 10.dp.toPx()
                val accentCorner = CornerRadius(1.dp.toPx(), 1.dp.toPx())
                val segGap = 3.5.dp.toPx()

                // Unlike the numeric readout, the label here is always measured and drawn, even
                // when blank. Its height positions the well in both orientations.
                val labelLayout = textMeasurer.measure(label.uppercase(), labelStyle)

                // The span is floored at 1 so the percentage division below never divides by zero
                // or a negative number. With min 0 and max 400 the span is 400.
                val rangeSpan = (dynamicMax - config.min).coerceAtLeast(1f)
                // The segment count is clamped to 2–32, so a config value of 0 still draws two
                // segments.
                val segCount = config.segments.coerceIn(2, 32)
                val unlitSegFill = palette.panelSurface.copy(alpha = 0.68f)
                val unlitSegStroke = palette.panelBorder.copy(alpha = 0.65f)
                val segTickStroke = Stroke(width = 0.7.dp.toPx())
                // A single Path is allocated per cache build. Each segment resets and reuses it
                // instead of creating a new one every frame.
                val segPath = Path()

                onDrawBehind {
                    // Odczyt drawTick wiąże przerysowanie z kolejnymi klatkami
                    @Suppress("UNUSED_VARIABLE")
                    val tick = frameState.drawTick.longValue

                    val raw = frameState.resolveFloat(binding, smoothed = false)
                    // Fill fraction, clamped to 0–1. With min 0, span 400 and raw 100 it is 0.25,
                    // and values outside the range pin to empty or full.
                    val pct = ((raw - config.min) / rangeSpan).coerceIn(0f, 1f)

                    var alertColor: androidx.compose.ui.graphics.Color? = null
                    // Colour priority is danger, then warning, then the caller's accent, then
                    // emerald. alertColor is set only for the two threshold cases.
                    val barColor = when {
                        dynamicDanger != null && (if (config.invertThresholds) raw <= dynamicDanger else raw >= dynamicDanger) -> {
                            alertColor = palette.redlineCrimson
                            palette.redlineCrimson
                        }
                        dynamicWarn != null && (if (config.invertThresholds) raw <= dynamicWarn else raw >= dynamicWarn) -> {
                            alertColor = palette.telemetryAmber
                            palette.telemetryAmber
                        }
                        // The accent override applies only while no threshold is crossed; a
                        // crossed threshold always replaces it.
                        accentOverride != null -> accentOverride
                        else -> palette.shiftEmerald
                    }

                    if (alertColor != null) {
                        val stripW = (size.width - accentStripInset * 2f).coerceAtLeast(8f)
                        drawRoundRect(
                            color = alertColor,
                            topLeft = Offset(accentStripInset, 0f),
                            size = androidx.compose.ui.geometry.Size(stripW, accentStripH),
                            cornerRadius = accentCorner
                        )
                    }

                    drawText(labelLayout, topLeft = Offset(innerPad, innerPad * 0.72f))

                    // Any orientation other than exactly "vertical" takes the horizontal segmented
                    // layout.
                    if (config.orientation == "vertical") {
                        // ── PIONOWY: wnęka + pełny pasek ──
                        val barStartY = innerPad + labelLayout.size.height + 5.dp.toPx()
                        // The well starts 5dp below the label and fills the rest of the module.
                        // Width and height are floored at 10px.
                        val wellW = (size.width - innerPad * 2f).coerceAtLeast(10f)
                        val wellH = (size.height - barStartY - innerPad).coerceAtLeast(10f)

                        // The well is drawn as a filled rounded rect and then outlined with the
                        // same geometry, giving a recessed look.
                        drawRoundRect(
                            color = palette.recessedWell,
                            topLeft = Offset(innerPad, barStartY),
                            size = androidx.compose.ui.geometry.Size(wellW, wellH),
                            cornerRadius = wellRadius
                        )
                        drawRoundRect(
                            color = palette.panelBorder,
                            topLeft = Offset(innerPad, barStartY),
                            size = androidx.compose.ui.geometry.Size(wellW, wellH),
                            cornerRadius = wellRadius,
                            style = wellStroke
                        )

                        // The fill is inset by wellPad on every side and floored at 4px in both
                        // directions.
                        val fillW = (wellW - wellPad * 2f).coerceAtLeast(4f)
                        val fillHFull = (wellH - wellPad * 2f).coerceAtLeast(4f)
                        // The bar grows upward from the well's bottom. With a 100px full height
                        // and pct 0.25, the fill is 25px tall and its top sits 75px below the fill
                        // area's top.
                        val fillH = fillHFull * pct
                        // Fills under half a pixel are skipped, so an empty bar draws nothing
                        // instead of a sliver.
                        if (fillH > 0.5f) {
                            drawRoundRect(
                                color = barColor,
                                topLeft = Offset(
                                    x = innerPad + wellPad,
                                    y = barStartY + wellPad + fillHFull - fillH
                                ),
                                size = androidx.compose.ui.geometry.Size(fillW, fillH),
                                cornerRadius = segRadius
                            )
                        }
                    } else {
                        // ── POZIOMY: segmentowany miernik ──
                        // (a) Wartość z jednostką w prawym górnym rogu modułu
                        if (config.showValue) {
                            // The value is formatted to config.decimals places, followed by a
                            // space and the unit. The trim removes the trailing space when the
                            // unit is empty.
                            val valTxt = "${CockpitFrameState.formatFixed(raw, config.decimals)} ${config.unit}"
                            val valLayout = textMeasurer.measure(valTxt.trim(), valStyle)
                            drawText(
                                valLayout,
                                topLeft = Offset(
                                    x = size.width - innerPad - valLayout.size.width,
                                    y = innerPad * 0.52f
                                )
                            )
                        }

                        // (b) Wnęka (recessed well) pod miernikiem, wysokość 14–24dp
                        val wellTop = innerPad + labelLayout.size.height + 7.dp.toPx()
                        val wellW = (size.width - innerPad * 2f).coerceAtLeast(14f)
                        // The well height is whatever is left under the label, clamped to 14–24dp.
                        // A tall module still gets a 24dp well, and a very short one keeps 14dp
                        // even if it overflows.
                        val wellH = (size.height - wellTop - innerPad).coerceIn(14.dp.toPx(), 24.dp.toPx())

                        drawRoundRect(
                            color = palette.recessedWell,
                            topLeft = Offset(innerPad, wellTop),
                            size = androidx.compose.ui.geometry.Size(wellW, wellH),
                            cornerRadius = wellRadius
                        )
                        drawRoundRect(
                            color = palette.panelBorder,
                            topLeft = Offset(innerPad, wellTop),
                            size = androidx.compose.ui.geometry.Size(wellW, wellH),
                            cornerRadius = wellRadius,
                            style = wellStroke
                        )

                        // (c) Segmenty ze skośnymi krawędziami (skos ~28% wysokości, maks. 5dp).
                        // Zapalone: wypełnione `barColor` + poświata; zgaszone: panelSurface + obrys.
                        val inset = innerPad + wellPad + 2.dp.toPx()
                        // The meter area lies inside the well: wellPad from the top, and 4dp
                        // narrower than the well's inner width. The left inset adds 2dp to match.
                        val meterTop = wellTop + wellPad
                        val meterW = (wellW - wellPad * 2f - 4.dp.toPx()).coerceAtLeast(8f)
                        val meterH = (wellH - wellPad * 2f).coerceAtLeast(6f)
                        // The corner radius is 45% of the meter height, which makes the continuous
                        // bar nearly a capsule.
                        val meterR = CornerRadius(meterH * 0.45f, meterH * 0.45f)
                        if (config.segmented) {
                            // The skew is 28% of the meter height, capped at 5dp. A 16dp meter
                            // gets about 4.5dp, while a 20dp meter hits the 5dp cap.
                            val skew = (meterH * 0.28f).coerceAtMost(5.dp.toPx())
                            // The skew is taken off the usable width so the last segment's skewed
                            // top-right corner ends at meterW rather than past it.
                            val usableW = (meterW - skew).coerceAtLeast(8f)
                            // Segment width splits the usable width after the gaps. With 10
                            // segments, 200px usable and a 7px gap: (200 − 9×7)/10 = 13.7px.
                            val segW = (usableW - segGap * (segCount - 1)) / segCount
                            // The lit count is rounded from the fraction. With 10 segments and pct
                            // 0.34 it is 3.4, which rounds to 3 lit segments. It is clamped to
                            // 0…segCount.
                            val litSegments = (segCount * pct).roundToInt().coerceIn(0, segCount)
                            // The glow is a translucent copy of the bar colour, fainter in night
                            // mode (0.14) than in day mode (0.22).
                            val segGlow = barColor.copy(alpha = if (palette.isNightMode) 0.14f else 0.22f)

                            repeat(segCount) { idx ->
                                val isLit = idx < litSegments
                                // Each segment starts one segment width plus one gap to the right
                                // of the previous one, measured from the shared left inset.
                                val x = inset + idx * (segW + segGap)
                                segPath.reset()
                                // The path is a parallelogram: the top edge is shifted right by
                                // `skew` and the bottom edge is not, so every segment leans the
                                // same way.
                                segPath.moveTo(x + skew, meterTop)
                                segPath.lineTo(x + skew + segW, meterTop)
                                segPath.lineTo(x + segW, meterTop + meterH)
                                segPath.lineTo(x, meterTop + meterH)
                                segPath.close()
                                if (isLit) {
                                    // The wide glow stroke is drawn first and the solid fill over
                                    // it. Only the outer half of the stroke stays visible, as a
                                    // halo.
                                    drawPath(
                                        path = segPath,
                                        color = segGlow,
                                        style = Stroke(width = 3.dp.toPx())
                                    )
                                    drawPath(path = segPath, color = barColor)
                                } else {
                                    // Unlit segments get a translucent panel fill plus a thin
                                    // outline, so the full scale stays visible.
                                    drawPath(path = segPath, color = unlitSegFill)
                                    drawPath(
                                        path = segPath,
                                        color = unlitSegStroke,
                                        style = segTickStroke
                                    )
                                }
                            }
                        } else if (pct > 0.005f) {
                            // Ciągły kapsułowy miernik
                            val fillW = (meterW * pct).coerceAtLeast(meterH * 0.5f)
                            // The continuous bar is drawn only above 0.5% fill. Its width is at
                            // least half the meter height, so a small value still shows a rounded
                            // nub, and is capped at meterW.
                            drawRoundRect(
                                color = barColor,
                                topLeft = Offset(inset, meterTop),
                                size = androidx.compose.ui.geometry.Size(fillW.coerceAtMost(meterW), meterH),
                                cornerRadius = meterR
                            )
                        }
                    }
                }
            }
    )
}

// ══════════════════════════════════════════════════════════════════════════════
//  3) TRUCK JOB NAV PANEL
// ══════════════════════════════════════════════════════════════════════════════

@Composable
fun TruckJobNavPanel(
    sessionMeta: SessionMetaMessage,
    config: TruckJobNavConfig,
    frameState: CockpitFrameState,
    limitLabel: String,
    cruiseLabel: String,
    retarderLabel: String,
    distLabel: String,
    etaLabel: String,
    noRouteLabel: String,
    modifier: Modifier = Modifier
) {
    val palette = DashDogTheme.palette
    val textMeasurer = rememberTextMeasurer()

    // Etykieta micro
    val microLabel = TextStyle(
        color = palette.steelMuted,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.1.sp
    )
    // This base style is copied into the muted, amber and emerald pill styles that follow.
    val valStyle = TextStyle(
        color = palette.iceWhite,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = "tnum"
    )
    // Dystans (hero) + styl ETA
    val distHeroStyle = TextStyle(
        color = palette.iceWhite,
        fontSize = 23.sp,
        fontWeight = FontWeight.Black,
        fontFeatureSettings = "tnum",
        letterSpacing = (-0.4).sp
    )
    val etaSubStyle = TextStyle(
        color = palette.telemetryAmber,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = "tnum"
    )

    // Style pigułek: OFF (wyciszony) vs ON (szmaragd/bursztyn)
    val mutedPillStyle = valStyle.copy(color = palette.steelMuted, fontWeight = FontWeight.SemiBold)
    // Amber is used for an active retarder and emerald for an active cruise control. Inactive
    // pills of both kinds use the muted style.
    val onPillStyle = valStyle.copy(color = palette.telemetryAmber)
    val emeraldPillOn = valStyle.copy(color = palette.shiftEmerald)
    val signNumberStyle = TextStyle(
        color = palette.iceWhite,
        fontSize = 24.sp,
        fontWeight = FontWeight.Black,
        fontFeatureSettings = "tnum"
    )

    // SpaceBetween spreads the header row, the divider spacers and the canvas Box over the panel
    // height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .cockpitModuleChrome(palette.panelSurface)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // The job is nullable. Both the route text and the cargo text check that it exists and is
        // active.
        val job = sessionMeta.job
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no active job, the caller-supplied noRouteLabel replaces the "source →
            // destination" text.
            Text(
                text = (if (job != null && job.active) {
                    "${job.sourceCity} → ${job.destinationCity}"
                } else noRouteLabel),
                color = palette.iceWhite,
                style = DashDogTheme.typography.t4ControlTitle
            )
            if (job != null && job.active) {
                // The cargo mass is shown in whole tonnes. 18400 kg gives 18.4, which rounds to
                // 18t.
                Text(
                    text = "${job.cargo} · ${(job.cargoMassKg / 1000f).roundToInt()}t",
                    color = palette.telemetryAmber,
                    style = DashDogTheme.typography.t5MicroLabel
                )
            }
        }

        Spacer(modifier = Modifier.height(6.dp))
        // A 0.85dp line in the border colour, with 6dp spacers above and below, separates the
        // header from the canvas.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.85.dp)
                .background(palette.panelBorder)
        )
        Spacer(modifier = Modifier.height(6.dp))

        // Górny rząd: znak limitu prędkości (lewo) + dystans/ETA (prawo);
        // dolny rząd: pigułki tempomatu i retardera na całą szerokość.

        val drawingLogic = remember<CacheDrawScope.() -> DrawResult>(
            textMeasurer, cruiseLabel, microLabel, retarderLabel, distLabel, etaLabel,
            palette, frameState, config, signNumberStyle, distHeroStyle, etaSubStyle,
            emeraldPillOn, mutedPillStyle, onPillStyle
        ) {
            {
                // The enclosing remember keeps this cache lambda as the same instance until one of
                // its keys changes. That spares drawWithCache from re-measuring these fixed labels
                // on every recomposition; they are measured again only when the lambda or the size
                // changes.
                val cruiseLayout = textMeasurer.measure(cruiseLabel.uppercase(), microLabel)
                val retarderLayout = textMeasurer.measure(retarderLabel.uppercase(), microLabel)
                val distLayout = textMeasurer.measure("$distLabel / $etaLabel".uppercase(), microLabel)

                // Shared geometry for the route badge and both pills. Active pills get a thicker
                // 1.15dp border than inactive ones (0.85dp).
                val pillCorner = CornerRadius(7.dp.toPx(), 7.dp.toPx())
                val recessedBorderStroke = Stroke(width = 0.85.dp.toPx())
                val activeBorderStroke = Stroke(width = 1.15.dp.toPx())
                val signStroke = Stroke(width = 3.8.dp.toPx())
                val signCollarStroke = Stroke(width = 1.dp.toPx())
                // Tła i obramowania aktywnych pigułek
                val emeraldPillBg = palette.shiftEmerald.copy(alpha = 0.13f)
                // The active pills use a 13% tint of their accent as fill and a 60% tint as
                // border.
                val emeraldPillBorder = palette.shiftEmerald.copy(alpha = 0.6f)
                val amberPillBg = palette.telemetryAmber.copy(alpha = 0.13f)
                val amberPillBorder = palette.telemetryAmber.copy(alpha = 0.6f)

                // This gap separates the two pills when both are shown.
                val rowGap = 8.dp.toPx()

                onDrawBehind {
                    // Odczyt drawTick wiąże przerysowanie z kolejnymi klatkami
                    @Suppress("UNUSED_VARIABLE")
                    val tick = frameState.drawTick.longValue
                    // The snapshot is read once per frame, so the sign, route and pill sections
                    // all draw from the same values.
                    val snap = frameState.snapshot

                    val wantsCruise = config.showCruiseTarget
                    val wantsRetarder = config.showRetarder
                    val hasAny = wantsCruise || wantsRetarder

                    // The pill row takes 34% of the height, clamped to 36–48dp, or nothing when
                    // both pills are disabled. A 200dp panel gives 68dp, clamped to 48dp.
                    val bottomPillsHeight = if (hasAny) {
                        (size.height * 0.34f).coerceIn(36.dp.toPx(), 48.dp.toPx())
                    } else 0f

                    // The top row gets the rest, minus a 6dp gap, and is never less than 48dp. The
                    // 200dp example leaves 146dp.
                    val mainRowHeight = (size.height - bottomPillsHeight - 6.dp.toPx()).coerceAtLeast(48.dp.toPx())

                    // ── A. GÓRNY RZĄD: znak limitu prędkości ──
                    // Przy włączonym polu trasy znak zajmuje lewe 38% szerokości
                    val signPanelWidth = if (config.showSpeedLimit && config.showRouteInfo) size.width * 0.38f else size.width

                    // The sign is centred in its panel. Its width is 38% of the module when route
                    // info shares the row, or the full width otherwise.
                    if (config.showSpeedLimit) {
                        val signCenter = Offset(signPanelWidth * 0.5f, mainRowHeight * 0.5f)
                        // The radius is the smaller of 44% of the panel width and 45% of the row
                        // height, clamped to 22–34dp. A 146dp row in a wide panel gives 65.7dp,
                        // clamped to 34dp.
                        val signRadius = minOf(signPanelWidth * 0.44f, mainRowHeight * 0.45f)
                            .coerceIn(22.dp.toPx(), 34.dp.toPx())
                        // The layers are a recessed disc 3dp larger than the sign, its thin
                        // outline, a black face and a thick crimson ring on the sign's own radius.
                        drawCircle(
                            color = palette.recessedWell,
                            radius = signRadius + 3.dp.toPx(),
                            center = signCenter
                        )
                        drawCircle(
                            color = palette.panelBorder,
                            radius = signRadius + 3.dp.toPx(),
                            center = signCenter,
                            style = signCollarStroke
                        )
                        drawCircle(color = palette.oledBlack, radius = signRadius, center = signCenter)

                        // Crimson stop-sign ring
                        drawCircle(color = palette.redlineCrimson, radius = signRadius, center = signCenter, style = signStroke)

                        // A speed limit of zero or less shows "--" instead of a number.
                        val limitVal = if (snap.speedLimitKmh > 0) "${snap.speedLimitKmh}" else "--"

                        val limitLayout = textMeasurer.measure(limitVal, signNumberStyle)
                        // The number is centred on the sign by offsetting half its measured width
                        // and height.
                        drawText(
                            limitLayout,
                            topLeft = Offset(
                                x = signCenter.x - limitLayout.size.width / 2f,
                                y = signCenter.y - limitLayout.size.height / 2f
                            )
                        )
                    }

                    // ── B. GÓRNY RZĄD: dystans + czas nawigacji ──
                    if (config.showRouteInfo) {
                        // badgeLeftX is the badge's left edge: 6dp past the sign panel, or 0
                        // when there is no sign.
                        val badgeLeftX = if (config.showSpeedLimit) signPanelWidth + 6.dp.toPx() else 0f
                        // The badge fills from its left edge to the module's right edge, floored
                        // at 40px.
                        val badgeWidth = (size.width - badgeLeftX).coerceAtLeast(40f)
                        val badgeTop = 2.dp.toPx()
                        // The badge is 4dp shorter than the top row and starts 2dp down. Its
                        // height is floored at 44dp.
                        val badgeHeight = (mainRowHeight - 4.dp.toPx()).coerceAtLeast(44.dp.toPx())

                        drawRoundRect(
                            color = palette.recessedWell,
                            topLeft = Offset(badgeLeftX, badgeTop),
                            size = Size(badgeWidth, badgeHeight),
                            cornerRadius = pillCorner
                        )
                        drawRoundRect(
                            color = palette.panelBorder,
                            topLeft = Offset(badgeLeftX, badgeTop),
                            size = Size(badgeWidth, badgeHeight),
                            cornerRadius = pillCorner,
                            style = recessedBorderStroke
                        )

                        // The distance is shown as whole kilometres from navDistMeters divided by
                        // 1000.
                        val distKm = snap.navDistMeters / 1000L
                        val etaTxt = CockpitFrameState.formatDurationSec(snap.navTimeSec.toInt())

                        val distValLayout = textMeasurer.measure("${distKm} km", distHeroStyle)
                        val etaValLayout = textMeasurer.measure(etaTxt, etaSubStyle)

                        // Etykieta, pod nią dystans i ETA — blok wyśrodkowany w pionie
                        val combinedHeight = distLayout.size.height + 2.dp.toPx() + distValLayout.size.height + 2.dp.toPx() + etaValLayout.size.height
                        // The label, distance and ETA are stacked as a block and centred
                        // vertically in the badge. The block's top never goes closer than 4dp to
                        // the badge top.
                        val dy = badgeTop + ((badgeHeight - combinedHeight) / 2f).coerceAtLeast(4.dp.toPx())

                        drawText(
                            distLayout,
                            topLeft = Offset(
                                x = badgeLeftX + (badgeWidth - distLayout.size.width) / 2f,
                                y = dy
                            )
                        )
                        drawText(
                            distValLayout,
                            topLeft = Offset(
                                x = badgeLeftX + (badgeWidth - distValLayout.size.width) / 2f,
                                y = dy + distLayout.size.height + 2.dp.toPx()
                            )
                        )
                        // The ETA sits 1dp under the distance value, while the combined height
                        // above budgets 2dp for that gap.
                        drawText(
                            etaValLayout,
                            topLeft = Offset(
                                x = badgeLeftX + (badgeWidth - etaValLayout.size.width) / 2f,
                                y = dy + distLayout.size.height + 2.dp.toPx() + distValLayout.size.height + 1.dp.toPx()
                            )
                        )
                    }

                    // ── C. DOLNY RZĄD: tempomat + retarder ──
                    if (hasAny) {
                        // The pill row starts 6dp below the top row, matching the gap subtracted
                        // in mainRowHeight.
                        val pillsY = mainRowHeight + 6.dp.toPx()
                        // hasAny guarantees at least one item, so the divisor below is 1 or 2.
                        val itemsCount = (if (wantsCruise) 1 else 0) + (if (wantsRetarder) 1 else 0)
                        // The width is split evenly after the gap. Two pills in 300dp with an 8dp
                        // gap get 146dp each, and one pill spans the full width. The minimum is
                        // 32px.
                        val itemWidth = ((size.width - (itemsCount - 1) * rowGap) / itemsCount).coerceAtLeast(32f)

                        // drawX moves right after the cruise pill. When only the retarder is
                        // shown, it starts at 0.
                        var drawX = 0f

                        // Pigułka CRUISE CONTROL
                        if (wantsCruise) {
                            drawText(
                                cruiseLayout,
                                topLeft = Offset(drawX + 2.dp.toPx(), pillsY)
                            )

                            // The pill fills the space under its label and a 3dp gap, clamped to
                            // 22–34dp.
                            val pillHeight = (size.height - (pillsY + cruiseLayout.size.height + 3.dp.toPx()))
                                .coerceIn(22.dp.toPx(), 34.dp.toPx())
                            // Cruise counts as active when the FLAG_CRUISE_ACTIVE bit is set in
                            // snap.flags.
                            val ccEnabled = (snap.flags and ProtocolConstants.FLAG_CRUISE_ACTIVE) != 0
                            // The target is shown only when cruise is active with a positive
                            // target. An active cruise with target 0 reads "OFF" but keeps the
                            // emerald styling.
                            val ccTarget = if (ccEnabled && snap.cruiseTargetKmh > 0) "${snap.cruiseTargetKmh} km/h" else "OFF"

                            // Active cruise swaps the recessed look for the emerald tint and
                            // border.
                            val bgCol = if (ccEnabled) emeraldPillBg else palette.recessedWell
                            val brCol = if (ccEnabled) emeraldPillBorder else palette.panelBorder
                            drawRoundRect(
                                color = bgCol,
                                topLeft = Offset(drawX, pillsY + cruiseLayout.size.height + 3.dp.toPx()),
                                size = Size(itemWidth, pillHeight),
                                cornerRadius = pillCorner
                            )
                            drawRoundRect(
                                color = brCol,
                                topLeft = Offset(drawX, pillsY + cruiseLayout.size.height + 3.dp.toPx()),
                                size = Size(itemWidth, pillHeight),
                                cornerRadius = pillCorner,
                                style = if (ccEnabled) activeBorderStroke else recessedBorderStroke
                            )

                            // The pill text is centred horizontally and vertically inside the
                            // pill.
                            val targetLayout = textMeasurer.measure(ccTarget, if (ccEnabled) emeraldPillOn else mutedPillStyle)
                            drawText(
                                targetLayout,
                                topLeft = Offset(
                                    x = drawX + (itemWidth - targetLayout.size.width) / 2f,
                                    y = pillsY + cruiseLayout.size.height + 3.dp.toPx() + (pillHeight - targetLayout.size.height) / 2f
                                )
                            )
                            // The x position advances by one pill width plus the gap, so the
                            // retarder pill lands to the right.
                            drawX += itemWidth + rowGap
                        }

                        // Pigułka RETARDER (wyrównana do wysokości etykiety tempomatu)
                        if (wantsRetarder) {
                            drawText(
                                retarderLayout,
                                topLeft = Offset(drawX + 2.dp.toPx(), pillsY)
                            )

                            // The retarder pill uses the cruise label's height for its vertical
                            // layout, so both pills share the same top and height.
                            val pillHeight = (size.height - (pillsY + cruiseLayout.size.height + 3.dp.toPx()))
                                .coerceIn(22.dp.toPx(), 34.dp.toPx())
                            val retardLevel = snap.retarderLevel
                            val retardOn = retardLevel > 0
                            // Any positive level shows "STEP n" in amber; zero or less shows
                            // "OFF".
                            val retardTxt = if (retardOn) "STEP $retardLevel" else "OFF"

                            val bgCol = if (retardOn) amberPillBg else palette.recessedWell
                            val brCol = if (retardOn) amberPillBorder else palette.panelBorder
                            drawRoundRect(
                                color = bgCol,
                                topLeft = Offset(drawX, pillsY + cruiseLayout.size.height + 3.dp.toPx()),
                                size = Size(itemWidth, pillHeight),
                                cornerRadius = pillCorner
                            )
                            drawRoundRect(
                                color = brCol,
                                topLeft = Offset(drawX, pillsY + cruiseLayout.size.height + 3.dp.toPx()),
                                size = Size(itemWidth, pillHeight),
                                cornerRadius = pillCorner,
                                style = if (retardOn) activeBorderStroke else recessedBorderStroke
                            )

                            val retardLayout = textMeasurer.measure(retardTxt, if (retardOn) onPillStyle else mutedPillStyle)
                            drawText(
                                retardLayout,
                                topLeft = Offset(
                                    x = drawX + (itemWidth - retardLayout.size.width) / 2f,
                                    y = pillsY + cruiseLayout.size.height + 3.dp.toPx() + (pillHeight - retardLayout.size.height) / 2f
                                )
                            )
                        }
                    }
                }
            }
        }

        // The canvas Box fills whatever space the Column leaves under the header and divider. All
        // sign, route and pill drawing happens through the remembered cache lambda.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawWithCache(drawingLogic)
        )
    }
}
