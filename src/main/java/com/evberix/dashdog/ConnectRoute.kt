package com.evberix.dashdog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evberix.dashdog.ui.connect.ConnectScreen

/**
 * Content for the "connect" destination. Back always leads to cockpit.
 */
internal class ConnectRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        val vm = activity.viewModel
        val navigateBack = remember(navController) {
            fun() {
                // Return to "cockpit", or navigate there if it is neither on the back stack nor
                // already shown (this screen may still be leaving when a later state arrives).
                if (!navController.popBackStack("cockpit", inclusive = false) &&
                    navController.currentDestination?.route != "cockpit"
                ) {
                    navController.navigate("cockpit")
                }
            }
        }
        ConnectScreen(viewModel = vm, onBackToCockpit = navigateBack)
    }
}
