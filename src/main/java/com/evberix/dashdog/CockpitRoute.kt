/*
 * Builds the cockpit destination by handing the activity's view model to CockpitScreen, together
 * with three callbacks that push the connect, editor and settings routes. The animation scope and
 * back stack entry parameters are accepted only to match the NavHost content call and are not
 * read.
 */
package com.evberix.dashdog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evberix.dashdog.ui.cockpit.CockpitScreen

internal class CockpitRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // The view model belongs to the activity, so every route works on the same instance, not
        // one per back stack entry.
        val vm = activity.viewModel
        // Route lambdas are remembered per navController.
        val navigateToConnect = remember(navController) {
            fun() { navController.navigate("connect") }
        }
        val navigateToEditor = remember(navController) {
            fun() { navController.navigate("editor") }
        }
        val navigateToSettings = remember(navController) {
            fun() { navController.navigate("settings") }
        }
        CockpitScreen(
            viewModel = vm,
            onOpenConnect = navigateToConnect,
            onOpenEditor = navigateToEditor,
            onOpenSettings = navigateToSettings,
        )
    }
}
