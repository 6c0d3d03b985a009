/*
 * Builds the settings destination by passing the activity's view model to SettingsAndAboutScreen
 * with two callbacks. One pops the top back stack entry; the other forwards a chosen language tag
 * to the activity, which saves and applies it. The animation scope and back stack entry parameters
 * are unused.
 */
package com.evberix.dashdog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evberix.dashdog.ui.settings.SettingsAndAboutScreen

internal class SettingsRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        val vm = activity.viewModel
        val applyLanguage = remember(activity) {
            fun(tag: String) { activity.applyLanguageTag(tag) }
        }
        val navigateBack = remember(navController) {
            fun() { navController.popBackStack() }
        }
        SettingsAndAboutScreen(
            viewModel = vm,
            onApplyLocale = applyLanguage,
            onBack = navigateBack,
        )
    }
}
