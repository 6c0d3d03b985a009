package com.evberix.dashdog.ui.splash

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import com.evberix.dashdog.ComposableSingletonsMainActivity

/** Brand splash drawn over the first composition; its content is the shared splash lambda. */
@Composable
fun SplashScreen() {
    AnimatedVisibility(visible = true, content = ComposableSingletonsMainActivity.splashContent)
}
