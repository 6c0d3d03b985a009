/*
 * Builds the editor destination by passing the activity's view model to EditorScreen with a back
 * callback. The callback pops the top entry, which returns to whichever screen opened the editor.
 * The animation scope and back stack entry parameters are unused.
 */
package com.evberix.dashdog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evberix.dashdog.ui.editor.EditorScreen

internal class EditorRoute(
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
            fun() { navController.popBackStack() }
        }
        EditorScreen(viewModel = vm, onBack = navigateBack)
    }
}
