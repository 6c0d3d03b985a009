/*
 * Starts MainActivity under Robolectric with the Compose clock held still. It checks that the
 * splash shows first, that the cockpit with the first preset replaces it after 500 ms, and that
 * the activity asks for sensor landscape and keeps the screen on.
 */
package com.evberix.dashdog

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Order 0 clears the factory's static before the compose rule launches the activity, so the
     * view model is built with this test's application.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Job 1: the app starts through DashDogApplication, shows the splash, then the cockpit route. */
    @Test
    fun launchShowsSplashThenCockpitWithFirstPreset() {
        // With auto-advance off, time moves only through advanceTimeBy, so the splash is still on
        // screen for the next asserts.
        compose.mainClock.autoAdvance = false
        assertTrue(compose.activity.application is DashDogApplication)
        compose.onNodeWithText("DASHDOG").assertExists()
        compose.onNodeWithText("EB STUDIO").assertExists()
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("DASHDOG").assertDoesNotExist()
        // The first preset's name appears in the cockpit once the splash has gone.
        compose.onNodeWithText("DEFAULT TRUCK ▾").assertExists()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, compose.activity.requestedOrientation)
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}
