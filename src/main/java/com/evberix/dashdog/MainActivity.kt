/*
 * Hosts the whole app in one activity. It forwards incoming link data to the shared view model,
 * then builds a Compose NavHost whose four route objects all read that same view model. Effects
 * inside setContent react to state: the session's language may change the locale, deep link events
 * from the view model drive navigation, and each route change sets orientation, keep-screen-on and
 * system bar visibility. Language changes go through LocaleManager on Android 13 and above; older
 * versions rewrite the resources configuration and recreate the activity.
 */
package com.evberix.dashdog

import android.app.LocaleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.ui.splash.SplashScreen
import com.evberix.dashdog.viewmodel.DashDogViewModel
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps this instance across configuration changes, including the recreate()
     * calls below, and every route reads it through the activity reference.
     */
    internal val viewModel: DashDogViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both bars are transparent so content draws behind them, and the dark style gives them
        // light icons.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )

        // Handles the link that started the activity, once: a recreated or restored activity keeps
        // the same intent. Links arriving while it is already running come through onNewIntent.
        if (savedInstanceState == null) handleAppLinkIntent(intent)

        setContent {
            val dark by viewModel.isNightModeEffective().collectAsState()
            val sessionMeta by viewModel.sessionMeta.collectAsState()
            val langTag by viewModel.languageTag.collectAsState()
            val navController = rememberNavController()
            val currentBackStackEntry by navController.currentBackStackEntryAsState()
            // Until the back stack has an entry, the route falls back to the start destination, so
            // the cockpit window setup applies from the first frame.
            val route = currentBackStackEntry?.destination?.route ?: "cockpit"

            LaunchedEffect(sessionMeta.language, langTag) {
                // Follow the session's language while the app language is left to the system.
                if (langTag == "system") {
                    // A null session language leaves the locale as it is.
                    sessionMeta.language?.let { syncLocaleWithoutSaving(it) }
                }
            }

            // Keyed on Unit, so the collection starts once and runs for the whole composition.
            // launchSingleTop also stops a second copy of a route from being pushed while that
            // route is already on top.
            LaunchedEffect(Unit) {
                viewModel.deepLinkRouteEvent.collect { targetRoute ->
                    // Read at event time; the composed route value is captured once by this effect.
                    if (navController.currentDestination?.route != targetRoute) {
                        navController.navigate(targetRoute) {
                            launchSingleTop = true
                        }
                    }
                }
            }

            // Runs again on every route change. The swipe behaviour lets hidden bars reappear
            // briefly and then hide again.
            LaunchedEffect(route) {
                val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
                windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

                // Cockpit is landscape, kept awake and full-screen. Editor is landscape with
                // visible bars and the normal screen timeout. Any other route frees the
                // orientation and shows the bars.
                when (route) {
                    "cockpit" -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
                    }
                    "editor" -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
                    }
                    else -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
                    }
                }
            }

            // The route effect clears keep-screen-on only when the route changes, so this clears
            // it when the whole composition leaves, for example when the activity is destroyed.
            DisposableEffect(Unit) {
                onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }

            // Starts true and is set false by an effect after the first composition, so the splash
            // shows only until that effect runs.
            var showSplash by remember { mutableStateOf(true) }
            LaunchedEffect(Unit) { 
                showSplash = false
            }

            DashDogTheme(darkTheme = dark) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // Each destination builds a fresh route object whenever it composes. The
                    // objects hold only the activity and the navController, so they carry no state
                    // between compositions.
                    NavHost(navController = navController, startDestination = "cockpit") {
                        composable("cockpit") { CockpitRoute(this@MainActivity, navController)(this, it) }
                        composable("connect") { ConnectRoute(this@MainActivity, navController)(this, it) }
                        composable("editor") { EditorRoute(this@MainActivity, navController)(this, it) }
                        composable("settings") { SettingsRoute(this@MainActivity, navController)(this, it) }
                    }
                    // It is drawn after the NavHost in the same Box, so it covers the screen.
                    if (showSplash) {
                        SplashScreen()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // super.onNewIntent does not replace the activity's intent, so the new intent is passed
        // directly to the handler.
        handleAppLinkIntent(intent)
    }

    private fun handleAppLinkIntent(intent: Intent?) {
        // An intent without data does nothing. The raw data string, not a parsed Uri, goes to the
        // view model.
        val uri = intent?.dataString ?: return
        viewModel.handleIncomingPairingPayload(uri)
    }

    /**
     * Applies a language without calling setLanguageTag, so the stored tag stays "system".
     */
    private fun syncLocaleWithoutSaving(tag: String) {
        // Only the lowercased language of the first locale is compared. With locales [de_DE] and
        // tag "de", the function returns at once.
        val currentLang =
            resources.configuration.locales.get(0)?.language?.lowercase(Locale.ROOT).orEmpty()
        if (currentLang == tag) return
        // From Android 13 the system stores and applies per-app locales. Earlier versions change
        // this activity's resources and must recreate it to reload the strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val lm = getSystemService(LocaleManager::class.java)
            lm.applicationLocales = LocaleList.forLanguageTags(tag)
        } else {
            val locale = Locale.forLanguageTag(tag)
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.displayMetrics)
            recreate()
        }
    }

    /**
     * Saves the tag first, then applies it. "system" clears the app locale on Android 13 and
     * above, or uses Locale.getDefault() on older versions.
     */
    internal fun applyLanguageTag(tag: String) {
        viewModel.setLanguageTag(tag)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val lm = getSystemService(LocaleManager::class.java)
            lm.applicationLocales =
                if (tag == "system") LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
        } else {
            val locale = if (tag == "system") Locale.getDefault() else Locale.forLanguageTag(tag)
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.displayMetrics)
            recreate()
        }
    }
}
