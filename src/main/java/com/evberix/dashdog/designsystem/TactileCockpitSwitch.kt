/*
 * Draws a dashboard key: a recessed well holding a keycap with an LED strip, an on/off word, an
 * icon and a label, and it reports press, release and tap to the caller. The caller owns
 * `checked`; the key itself holds only a pressed flag, which sets the keycap colors, the shrink
 * and the top sheen. One gesture loop sets that flag on each touch down, gives haptic feedback and
 * calls onPress. On a lift or a cancel it clears the flag and calls onRelease, and only a real
 * lift also calls onTap. The callbacks are read through updated-state holders, so the gesture loop
 * always calls the newest lambdas.
 */
package com.evberix.dashdog.designsystem

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

@Composable
fun TactileCockpitSwitch(
    label: String,
    icon: ImageVector,
    checked: Boolean,
    accentColor: Color,
    onStateLabel: String,
    offStateLabel: String,
    modifier: Modifier = Modifier,
    onPress: () -> Unit = {},
    onRelease: () -> Unit = {},
    onTap: () -> Unit = {},
) {
    val palette = DashDogTheme.palette
    val view = LocalView.current
    // Pressed state stays local and is never passed back to the caller; the gesture loop writes it
    // and the drawing code below reads it.
    var isPressed by remember { mutableStateOf(false) }
    // The pointerInput below is keyed on Unit, so its coroutine is not restarted on recomposition;
    // reading the callbacks through these holders lets it still call the lambdas from the latest
    // composition.
    val latestPressDown = rememberUpdatedState(onPress)
    val latestRelease = rememberUpdatedState(onRelease)
    val latestTap = rememberUpdatedState(onTap)
    val ledColor =
        if (checked) {
            accentColor
        } else {
            // When off, the LED is not hidden but shows the dimmed tick color at 55% alpha.
            palette.dimmedTick.copy(alpha = 0.55f)
        }
    val stateLabel = if (checked) onStateLabel else offStateLabel

    // Pressing shifts the gradient one tone darker: the top takes the unpressed bottom color
    // (panelSurface) and the bottom takes the well color, so the cap looks sunk.
    val keycapTop = if (isPressed) palette.panelSurface else palette.elevatedControl
    val keycapBottom = if (isPressed) palette.recessedWell else palette.panelSurface
    // The sheen alpha is 0 while pressed, 0.04 in night mode and 0.10 otherwise; an alpha of 0
    // makes the drawing code skip the line.
    val topSheen =
        Color.White.copy(alpha = if (isPressed) 0f else if (palette.isNightMode) 0.04f else 0.10f)

    // The outer box is the well, at least 88 by 72 dp; its 2dp padding leaves a rim of well color
    // and border around the keycap.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 88.dp, minHeight = 72.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(palette.recessedWell)
            .border(0.85.dp, palette.panelBorder, RoundedCornerShape(8.dp))
            .padding(2.dp)
            .semantics {
                // The label and the on/off word are exposed here, so a screen reader announces the
                // state; this is also why the icon below has no description.
                this.role = Role.Button
                contentDescription = label
                stateDescription = stateLabel
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // With requireUnconsumed set to false, a down is still tracked even if another
                    // handler has already consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    isPressed = true
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    latestPressDown.value.invoke()
                    // This returns null when the gesture is cancelled, for example when the finger
                    // slides off the key or a parent consumes the motion.
                    val up = waitForUpOrCancellation()
                    // The pressed state is reset and onRelease fires on both a normal lift and a
                    // cancel, so every onPress call is paired with one onRelease call.
                    isPressed = false
                    latestRelease.value.invoke()
                    // If the finger slides off, onPress and onRelease both fire but onTap and the
                    // second haptic do not.
                    if (up != null) {
                        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                        latestTap.value.invoke()
                    }
                }
            },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The scale is applied in the graphics layer, so layout does not change; a
                    // 100dp-wide cap draws 97.5dp wide while pressed.
                    val scale = if (isPressed) 0.975f else 1f
                    scaleX = scale
                    scaleY = scale
                }
                .clip(RoundedCornerShape(6.dp))
                .drawBehind {
                    // This 6dp radius matches the clip above, so the fills follow the clipped
                    // shape.
                    val radius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                    drawRoundRect(
                        brush = Brush.verticalGradient(listOf(keycapTop, keycapBottom)),
                        cornerRadius = radius,
                    )
                    // A checked key adds an accent wash over the base gradient, 12% alpha at the
                    // top fading to transparent at the bottom.
                    if (checked) {
                        drawRoundRect(
                            brush = Brush.verticalGradient(
                                listOf(accentColor.copy(alpha = 0.12f), Color.Transparent)
                            ),
                            cornerRadius = radius,
                        )
                    }
                    if (topSheen.alpha > 0f) {
                        drawLine(
                            color = topSheen,
                            start = Offset(5.dp.toPx(), 0.75.dp.toPx()),
                            end = Offset(size.width - 5.dp.toPx(), 0.75.dp.toPx()),
                            strokeWidth = 0.85.dp.toPx(),
                        )
                    }
                    // The stroke is inset by half its width so it stays fully inside the clip; for
                    // a checked key the offset is 0.5dp and the rectangle is 1dp smaller on each
                    // axis.
                    val borderWidth = if (checked) 1.dp.toPx() else 0.75.dp.toPx()
                    val borderColor =
                        if (checked) {
                            accentColor.copy(alpha = 0.50f)
                        } else {
                            palette.panelBorder
                        }
                    drawRoundRect(
                        color = borderColor,
                        topLeft = Offset(borderWidth / 2f, borderWidth / 2f),
                        size = androidx.compose.ui.geometry.Size(
                            width = size.width - borderWidth,
                            height = size.height - borderWidth,
                        ),
                        cornerRadius = radius,
                        style = Stroke(width = borderWidth),
                    )
                }
                .padding(horizontal = 9.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The LED strip sits at the left end of this row and the state word at the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height(3.5.dp)
                        .drawBehind {
                            val radius = CornerRadius(size.height / 2f, size.height / 2f)
                            if (checked) {
                                // The glow extends 2dp past each side of the 20 by 3.5 dp strip,
                                // giving 24 by 7.5 dp with a 3.75dp radius, so it stays a pill;
                                // this box has no clip, so the glow draws beyond its bounds.
                                val bloom = 2.dp.toPx()
                                drawRoundRect(
                                    color = accentColor.copy(alpha = 0.28f),
                                    topLeft = Offset(-bloom, -bloom),
                                    size = androidx.compose.ui.geometry.Size(
                                        width = size.width + bloom * 2f,
                                        height = size.height + bloom * 2f,
                                    ),
                                    cornerRadius = CornerRadius(
                                        (size.height + bloom * 2f) / 2f,
                                        (size.height + bloom * 2f) / 2f,
                                    ),
                                )
                            }
                            // The radius is half the strip height, which gives the LED fully
                            // rounded ends.
                            drawRoundRect(color = ledColor, cornerRadius = radius)
                        },
                )
                // The state word shares the accent color when on and falls back to muted steel
                // when off.
                Text(
                    text = stateLabel,
                    color = if (checked) accentColor else palette.steelMuted,
                    style = DashDogTheme.typography.t5MicroLabel.copy(
                        fontSize = 8.5.sp,
                        letterSpacing = 0.8.sp,
                    ),
                )
            }
            // The description is null because the semantics block already names the control.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = if (checked) accentColor else palette.iceWhite,
            )
            // The label may wrap to two lines, and it stays centered under the icon.
            Text(
                text = label,
                color = palette.iceWhite,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = DashDogTheme.typography.t4ControlTitle.copy(
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 1.15.em,
                ),
            )
            // As the last child under SpaceBetween, this 1dp spacer takes the bottom slot, so the
            // label sits above the bottom edge instead of against it.
            Spacer(modifier = Modifier.height(1.dp))
        }
    }
}
