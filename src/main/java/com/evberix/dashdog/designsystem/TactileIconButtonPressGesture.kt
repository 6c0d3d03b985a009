/*
 * Works like the button gesture, but with no enabled flag: any down marks the icon pressed and
 * gives the haptic, and any completed release clicks. Only cancellation, when
 * waitForUpOrCancellation returns null, skips the click. Pressed is cleared either way.
 */
package com.evberix.dashdog.designsystem

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Awaits one press, gives haptic feedback, then clicks on release unless the pointer was cancelled. */
internal suspend fun AwaitPointerEventScope.tactileIconButtonPressGesture(
    view: View,
    isPressed: MutableState<Boolean>,
    latestOnClick: State<() -> Unit>,
) {
    awaitFirstDown(requireUnconsumed = false)
    isPressed.value = true
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    val up = waitForUpOrCancellation()
    // Cleared before the click runs, so the click handler already sees the unpressed state.
    isPressed.value = false
    if (up != null) {
        latestOnClick.value.invoke()
    }
}
