/*
 * Runs one press-and-release cycle of a button inside a pointer input scope. It waits for a down
 * even if it is already consumed, marks the button pressed, gives the virtual-key haptic, and
 * clicks on release. Enabled and the click arrive as State, so each check reads the latest value.
 */
package com.evberix.dashdog.designsystem

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Awaits one press, gives haptic feedback, then clicks on release if still enabled. */
internal suspend fun AwaitPointerEventScope.tactileButtonPressGesture(
    view: View,
    latestEnabled: State<Boolean>,
    isPressed: MutableState<Boolean>,
    latestOnClick: State<() -> Unit>,
) {
    awaitFirstDown(requireUnconsumed = false)
    // If disabled at touch, it returns before marking pressed, so there is no visual press, haptic
    // or click.
    if (!latestEnabled.value) return
    isPressed.value = true
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    val up = waitForUpOrCancellation()
    isPressed.value = false
    // Enabled is read again here, so disabling during the hold drops the click; a null up means
    // the gesture was cancelled.
    if (up != null && latestEnabled.value) {
        latestOnClick.value.invoke()
    }
}
