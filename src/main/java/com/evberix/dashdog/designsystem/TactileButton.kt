/*
 * Draws the app's tactile controls in Compose: a labelled button, a square icon button, a
 * panel-framing modifier and a haptic helper that both buttons call. Each button resolves its
 * colours from the theme palette and keeps a remembered press flag. A pointer gesture loop sets
 * that flag, and drawBehind reads it to repaint a vertical gradient, a thin top sheen and a 1 dp
 * outline. Releasing inside the button fires the click with haptic ticks, while the semantics
 * action gives screen readers a separate route to the same callback. The two private colour
 * helpers scale the RGB channels toward black or white and leave alpha as it is.
 */
package com.evberix.dashdog.designsystem

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Multiplies each channel by 1 - factor, so factor 0.14 turns red 0.5 into 0.43. Because the scale
 * is clamped, factors above 1 give black and negative factors leave the colour unchanged.
 */
private fun Color.darken(factor: Float): Color {
    val scale = (1f - factor).coerceIn(0f, 1f)
    return Color(
        red = (red * scale).coerceIn(0f, 1f),
        green = (green * scale).coerceIn(0f, 1f),
        blue = (blue * scale).coerceIn(0f, 1f),
        alpha = alpha
    )
}

/**
 * Moves each channel toward 1 by the clamped fraction of the remaining gap, so red 0.5 with factor
 * 0.2 becomes 0.5 + 0.5 × 0.2 = 0.6.
 */
private fun Color.lighten(factor: Float): Color = Color(
    red = (red + (1f - red) * factor.coerceIn(0f, 1f)).coerceIn(0f, 1f),
    green = (green + (1f - green) * factor.coerceIn(0f, 1f)).coerceIn(0f, 1f),
    blue = (blue + (1f - blue) * factor.coerceIn(0f, 1f)).coerceIn(0f, 1f),
    alpha = alpha
)

/**
 * Parameters come in alias pairs. label defaults to text, textColorOverride wins over
 * labelColorOverride, and for the border accentColor wins over highlightBorderColor, which wins
 * over activeTint, which wins over the variant default.
 */
@Composable
fun DashDogTactileButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: TactileButtonVariant = TactileButtonVariant.SurfaceSteel,
    compact: Boolean = false,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    textColorOverride: Color? = null,
    accentColor: Color? = null,
    maxLines: Int = if (compact) 1 else 2,
    // Other names callers give the text, the content colour and the accent border.
    label: String = text,
    labelColorOverride: Color? = null,
    highlightBorderColor: Color? = null,
    activeTint: Color? = null,
) {
    val palette = DashDogTheme.palette
    val typography = DashDogTheme.typography
    val view = LocalView.current

    // The gesture loop writes this flag. It is read during composition for the border and sheen,
    // and inside the layer and draw lambdas, so a press both recomposes and redraws.
    val isPressed = remember { mutableStateOf(false) }
    // These four are declared without values. Each branch of the exhaustive when below assigns all
    // four exactly once, so a new variant will not compile until it gets a branch.
    val contentColor: Color
    val surfaceTop: Color
    val surfaceBottom: Color
    val defaultBorder: Color

    // The gesture coroutine and the semantics lambda outlive a single composition. Reading through
    // these holders makes them use the newest callback and enabled flag without restarting.
    val latestOnClick = rememberUpdatedState(onClick)
    val latestEnabled = rememberUpdatedState(enabled)

    val cornerRadius = if (compact) 7.dp else 8.dp
    val minHeight = if (compact) 32.dp else 48.dp

    val basePaddingV = if (compact) 5.dp else 11.dp
    val padding =
        if (compact) {
            PaddingValues(horizontal = 10.dp, vertical = basePaddingV)
        } else {
            PaddingValues(horizontal = 16.dp, vertical = basePaddingV)
        }

    // Nadaje taktyczny wygląd instrumentów: gradientowa powierzchnia, cienki kontur i mikro-refleks u góry — bez stałego „neonu" w spoczynku.
    when (variant) {
        TactileButtonVariant.PrimaryEmerald -> {
            surfaceTop = palette.shiftEmerald.lighten(0.05f)
            surfaceBottom = palette.shiftEmerald.darken(0.14f)
            contentColor = palette.oledBlack
            defaultBorder = palette.shiftEmerald.lighten(0.16f).copy(alpha = 0.70f)
        }
        TactileButtonVariant.PrimaryAmber -> {
            surfaceTop = palette.telemetryAmber.lighten(0.05f)
            surfaceBottom = palette.telemetryAmber.darken(0.14f)
            contentColor = palette.oledBlack
            defaultBorder = palette.telemetryAmber.lighten(0.18f).copy(alpha = 0.70f)
        }
        TactileButtonVariant.DangerCrimson -> {
            surfaceTop = palette.redlineCrimson.lighten(0.04f)
            surfaceBottom = palette.redlineCrimson.darken(0.16f)
            // Crimson is the only variant whose content colour depends on night mode: black at
            // night, ice white by day.
            contentColor = if (palette.isNightMode) palette.oledBlack else palette.iceWhite
            defaultBorder = palette.redlineCrimson.lighten(0.15f).copy(alpha = 0.65f)
        }
        TactileButtonVariant.SurfaceSteel -> {
            surfaceTop = palette.elevatedControl.lighten(0.03f)
            surfaceBottom = palette.elevatedControl.darken(0.18f)
            contentColor = palette.iceWhite
            defaultBorder = palette.panelBorder
        }
    }

    val effectiveContent = textColorOverride ?: labelColorOverride ?: contentColor
    // The pressed gradient swaps its ends, taking the top colour from the darkened bottom and the
    // bottom colour from the darkened top, so the face looks sunken.
    val pressedSurfaceTop = surfaceBottom.darken(0.12f)
    val pressedSurfaceBottom = surfaceTop.darken(0.10f)
    // A caller-supplied accent is used unchanged in both states. Only the variant's default border
    // lightens by 0.14 while pressed.
    val resolvedBorder = accentColor ?: highlightBorderColor ?: activeTint ?: if (isPressed.value) {
        defaultBorder.lighten(0.14f)
    } else {
        defaultBorder
    }
    // Cienki refleks u górnej krawędzi przycisku; znika po wciśnięciu.
    val topHighlightAlpha =
        when {
            // The pressed case comes first, so pressing hides the sheen even in night mode. Night
            // mode gives 0.04 for every variant, before the variant check is reached.
            isPressed.value -> 0f
            palette.isNightMode -> 0.04f
            variant == TactileButtonVariant.SurfaceSteel -> 0.11f
            else -> 0.18f
        }
    val topHighlightColor = Color.White.copy(alpha = topHighlightAlpha)
    // Alpha applies to the whole box, so a disabled button's surface, border, icon and label all
    // drop to 42%.
    val alpha = if (enabled) 1f else 0.42f

    Box(
        modifier = modifier
            .defaultMinSize(minHeight = minHeight)
            .alpha(alpha)
            .graphicsLayer {
                // graphicsLayer scaling changes only how the button is drawn, not its layout size.
                // On a 48 dp tall button, 0.985 shrinks the height by about 0.7 dp around the
                // centre.
                val scale = if (isPressed.value) 0.985f else 1f
                scaleX = scale
                scaleY = scale
            }
            .semantics {
                role = Role.Button
                contentDescription = label
                // A screen reader activates the button through this action, not through touches.
                if (enabled) this.onClick { latestOnClick.value(); true }
            }
            .pointerInput(enabled) {
                // When disabled, no gesture loop is installed and touches are not handled here.
                // Because the block is keyed on enabled, toggling enabled restarts it.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false lets a down event that was already consumed still
                    // start the press. Consuming it afterwards marks the touch as handled by this
                    // button.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    isPressed.value = true
                    dashDogHapticTick(view, latestEnabled.value, DashDogHapticKind.Press)
                    down.consume()
                    // This returns null when the gesture is cancelled or the pointer leaves the
                    // bounds. In that case the press is cleared with no release haptic and no
                    // click.
                    val released = waitForUpOrCancellation()
                    isPressed.value = false
                    if (released != null) {
                        dashDogHapticTick(view, latestEnabled.value, DashDogHapticKind.Release)
                        latestOnClick.value()
                    }
                }
            }
            .drawBehind {
                // drawBehind comes before padding in the chain, so it paints the full box while
                // the padding insets only the Row.
                val radiusPx = cornerRadius.toPx()
                val corner = CornerRadius(radiusPx)
                val fillBrush = Brush.verticalGradient(
                    colors = if (isPressed.value) {
                        listOf(pressedSurfaceTop, pressedSurfaceBottom)
                    } else {
                        listOf(surfaceTop, surfaceBottom)
                    }
                )

                drawRoundRect(
                    brush = fillBrush,
                    cornerRadius = corner,
                    topLeft = Offset.Zero,
                    size = size
                )

                if (topHighlightAlpha > 0f) {
                    // The sheen is inset 72% of the corner radius, capped at a quarter of the
                    // width. An 8 dp radius at density 2 gives 11.52 px, but on a 40 px wide
                    // button the cap makes it 10 px.
                    val sheenInset = (radiusPx * 0.72f).coerceAtMost(size.width * 0.25f)
                    drawLine(
                        color = topHighlightColor,
                        start = Offset(x = sheenInset, y = 0.85.dp.toPx()),
                        end = Offset(x = size.width - sheenInset, y = 0.85.dp.toPx()),
                        strokeWidth = 0.85.dp.toPx()
                    )
                }

                // A stroke is centred on its path. Offsetting by half the stroke and shrinking by
                // a full stroke keeps the outline inside the bounds, and the 1 px floor keeps the
                // size positive on a collapsed box.
                val strokePx = 1.dp.toPx()
                drawRoundRect(
                    color = resolvedBorder,
                    cornerRadius = corner,
                    topLeft = Offset(strokePx * 0.5f, strokePx * 0.5f),
                    size = Size(
                        width = (size.width - strokePx).coerceAtLeast(1f),
                        height = (size.height - strokePx).coerceAtLeast(1f)
                    ),
                    style = Stroke(width = strokePx)
                )
            }
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no description of its own because the box's semantics already announce
            // the label.
            if (leadingIcon != null) {
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 14.dp else 18.dp),
                    tint = effectiveContent
                )
                Spacer(modifier = Modifier.width(if (compact) 5.dp else 7.dp))
            }

            // Compact buttons use the micro label with wider letter spacing; full-size buttons use
            // the bold control title.
            val labelStyle =
                if (compact) {
                    typography.t5MicroLabel.copy(
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp
                    )
                } else {
                    typography.t4ControlTitle.copy(fontWeight = FontWeight.Bold)
                }

            // maxLines defaults to 1 when compact and 2 otherwise, and longer labels end in an
            // ellipsis.
            Text(
                text = label,
                color = effectiveContent,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                style = labelStyle
            )
        }
    }
}

/**
 * Kompaktowy przycisk ikonowy z gradientową powierzchnią.
 * Brak neonowej poświaty w spoczynku — tylko subtelne wciśnięcie.
 */
@Composable
fun DashDogTactileIconButton(
    icon: ImageVector = CockpitIcons.customSwitch,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    iconTint: Color = DashDogTheme.palette.iceWhite,
    // The name some callers give the icon.
    imageVector: ImageVector = icon,
) {
    // Always uses the steel surface colours at a fixed square size. There is no enabled parameter,
    // so the gesture, the semantics action and the haptics are always active. imageVector defaults
    // to icon, so a caller may pass either name.
    val palette = DashDogTheme.palette
    val view = LocalView.current
    val isPressed = remember { mutableStateOf(false) }
    val latestOnClick = rememberUpdatedState(onClick)

    val boxSize = if (compact) 32.dp else 48.dp
    val cornerRadius = if (compact) 7.dp else 8.dp
    val iconSize = if (compact) 16.dp else 22.dp

    val surfaceTop = palette.elevatedControl.lighten(0.03f)
    val surfaceBottom = palette.elevatedControl.darken(0.18f)
    val pressedSurfaceTop = surfaceBottom.darken(0.12f)
    val pressedSurfaceBottom = surfaceTop.darken(0.10f)
    val topHighlightAlpha =
        when {
            isPressed.value -> 0f
            palette.isNightMode -> 0.04f
            else -> 0.11f
        }
    val topHighlightColor = Color.White.copy(alpha = topHighlightAlpha)
    // Unlike the text button, the border changes to the divider colour while pressed instead of
    // lightening.
    val resolvedBorder = if (isPressed.value) palette.hairlineDivider else palette.panelBorder

    Box(
        modifier = modifier
            .size(boxSize)
            .graphicsLayer {
                // On a 48 dp box, 0.96 shrinks each side by about 1.9 dp, a deeper press than the
                // text button's.
                val scale = if (isPressed.value) 0.96f else 1f
                scaleX = scale
                scaleY = scale
            }
            .semantics {
                role = Role.Button
                this.contentDescription = contentDescription
                this.onClick { latestOnClick.value(); true }
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    isPressed.value = true
                    dashDogHapticTick(view, true, DashDogHapticKind.Press)
                    down.consume()
                    val released = waitForUpOrCancellation()
                    isPressed.value = false
                    if (released != null) {
                        dashDogHapticTick(view, true, DashDogHapticKind.Release)
                        latestOnClick.value()
                    }
                }
            }
            .drawBehind {
                val radiusPx = cornerRadius.toPx()
                val corner = CornerRadius(radiusPx)
                val fillBrush = Brush.verticalGradient(
                    colors = if (isPressed.value) {
                        listOf(pressedSurfaceTop, pressedSurfaceBottom)
                    } else {
                        listOf(surfaceTop, surfaceBottom)
                    }
                )
                drawRoundRect(
                    brush = fillBrush,
                    cornerRadius = corner,
                    topLeft = Offset.Zero,
                    size = size
                )
                if (topHighlightAlpha > 0f) {
                    // The sheen inset is 72% of the corner radius, with no width cap here. An 8 dp
                    // radius at density 2 insets 11.52 px from each side.
                    drawLine(
                        color = topHighlightColor,
                        start = Offset(x = radiusPx * 0.72f, y = 0.85.dp.toPx()),
                        end = Offset(x = this.size.width - radiusPx * 0.72f, y = 0.85.dp.toPx()),
                        strokeWidth = 0.85.dp.toPx()
                    )
                }
                val strokePx = 1.dp.toPx()
                // The same half-stroke offset keeps the 1 dp outline inside the square.
                drawRoundRect(
                    color = resolvedBorder,
                    cornerRadius = corner,
                    topLeft = Offset(strokePx * 0.5f, strokePx * 0.5f),
                    size = Size(
                        width = this.size.width - strokePx,
                        height = this.size.height - strokePx
                    ),
                    style = Stroke(width = strokePx)
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = iconTint
        )
    }
}

/**
 * Obramowanie „modułu pulpitu”: tło, cienki kontur i refleks u górnej krawędzi.
 */
@Composable
fun Modifier.cockpitModuleChrome(
    panelColor: Color = DashDogTheme.palette.panelSurface,
    radius: Dp = 8.dp,
    borderColor: Color = DashDogTheme.palette.panelBorder,
    topHighlightColor: Color = Color.Unspecified
): Modifier {
    // Color.Unspecified in topHighlightColor selects the default sheen, which is white at 3% alpha
    // at night and 6% by day.
    val palette = DashDogTheme.palette
    val highlight =
        if (topHighlightColor != Color.Unspecified) topHighlightColor
        else Color.White.copy(alpha = if (palette.isNightMode) 0.03f else 0.06f)

    val shape = RoundedCornerShape(radius)
    // clip comes first in the chain, so the background, border and sheen drawn after it stay
    // inside the rounded shape.
    return this
        .clip(shape)
        .background(panelColor)
        .border(width = 0.85.dp, color = borderColor, shape = shape)
        .drawBehind {
            // The sheen inset is 85% of the radius, capped at a quarter of the width on both ends.
            // For example, 8 dp at density 3 gives 20.4 px.
            val insetX = radius.toPx() * 0.85f
            drawLine(
                color = highlight,
                start = Offset(x = insetX.coerceAtMost(size.width * 0.25f), y = 0.75.dp.toPx()),
                end = Offset(
                    x = size.width - insetX.coerceAtMost(size.width * 0.25f),
                    y = 0.75.dp.toPx()
                ),
                strokeWidth = 0.85.dp.toPx()
            )
        }
}

/**
 * Selects which constant dashDogHapticTick passes to the view.
 */
enum class DashDogHapticKind { Press, Release }

/** Key haptic on press, click haptic on release, as the sibling gesture helpers give; none when disabled. */
fun dashDogHapticTick(view: View, enabled: Boolean, kind: DashDogHapticKind) {
    // When disabled, the function returns before the view is touched, so no feedback is requested.
    if (!enabled) return
    view.performHapticFeedback(
        when (kind) {
            DashDogHapticKind.Press -> HapticFeedbackConstants.VIRTUAL_KEY
            DashDogHapticKind.Release -> HapticFeedbackConstants.CONTEXT_CLICK
        },
    )
}
