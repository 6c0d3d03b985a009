package com.evberix.dashdog.ui.settings

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evberix.dashdog.DashDogApplication
import com.evberix.dashdog.FreshViewModelFactory
import com.evberix.dashdog.MainActivity
import com.evberix.dashdog.billing.BillingEntitlementManager
import com.evberix.dashdog.billing.EntitlementState
import com.evberix.dashdog.billing.EntitlementStatus
import com.evberix.dashdog.protocol.DashboardPresetParser
import com.evberix.dashdog.ui.cockpit.CockpitFrameState
import com.evberix.dashdog.viewmodel.DashDogViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A screen tall enough for the whole settings list, so no item waits for scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SettingsTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.viewModel
    private val app get() = compose.activity.application as DashDogApplication

    // ---- helpers ----

    private fun frames(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(ms)
    }

    private fun icon(description: String) =
        compose.onAllNodesWithContentDescription(description).onFirst().performClick().also { frames(1000) }

    private fun openSettings() {
        compose.mainClock.autoAdvance = false
        frames(500)
        icon("Settings")
    }

    private fun exists(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Taps the text itself (inside merged rows and the modal, the merged node's center is elsewhere). */
    private fun click(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick().also { frames() }

    /** Answers the document picker the screen started, as the system does, with [uri] (null: cancelled). */
    private fun pick(uri: Uri?): Intent {
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(request, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
        frames()
        return request
    }

    private fun cacheFile(name: String, text: String? = null) =
        File(compose.activity.cacheDir, name).apply { text?.let { writeText(it) } }

    /** A valid layout file: the first built-in preset under another id and name. */
    private fun layoutJson(id: String, name: String) =
        DashboardPresetParser.encodeToJson(vm.presets.value.first().copy(id = id, name = name))

    private fun importFile(name: String, text: String) {
        click("Import JSON")
        pick(Uri.fromFile(cacheFile(name, text)))
    }

    /** The cockpit's per-frame state, found among the values its composition remembers. */
    private fun cockpitFrame(): CockpitFrameState {
        fun Any.field(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
            .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }.get(this)
        fun find(groups: Iterable<CompositionGroup>): CockpitFrameState? = groups.firstNotNullOfOrNull {
            it.data.filterIsInstance<CockpitFrameState>().firstOrNull() ?: find(it.compositionGroups)
        }
        val root = compose.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        return find(root.field("composition").field("original").field("slotTable") as Iterable<CompositionGroup>)!!
    }

    private fun locales() = compose.activity.getSystemService(LocaleManager::class.java).applicationLocales

    @Suppress("UNCHECKED_CAST")
    private fun entitlement() = BillingEntitlementManager::class.java.getDeclaredField("_entitlement")
        .apply { isAccessible = true }.get(app.billingManager) as MutableStateFlow<EntitlementState>

    // ---- jobs ----

    /** Job 21: the preferences are kept across a restart; imperial units reach the cockpit; tr switches the language. */
    @Test
    fun preferencesPersistAndApply() {
        openSettings()
        val toggles = listOf("Reduce motion", "OLED burn-in protection (pixel drift)", "Switch layout to match the running game", "Imperial units (mph, mi)")
        toggles.forEach { click(it) }
        icon("Back to cockpit")
        vm.telemetryStore.commitSnapshot { it.speedKmh = 100f }
        frames()
        assertEquals(62.1f, cockpitFrame().resolveFloat("core.speedKmh"), 0.05f)

        icon("Settings")
        click("Türkçe")
        val tags = locales().toLanguageTags()
        assertEquals("tr", tags)
        // The system applies the app's locale by recreating the activity in it.
        RuntimeEnvironment.setQualifiers("+$tags")
        compose.activityRule.scenario.recreate()
        frames(1000)
        assertTrue(exists("Ayarlar") && exists("Hareketi azalt"))
        val restarted = DashDogViewModel(compose.activity.application)
        assertEquals(
            listOf(true, true, true, true, "tr"),
            with(restarted) { listOf(reducedMotion.value, oledBurnInDrift.value, autoSwitchPresetByGame.value, useImperialUnits.value, languageTag.value) },
        )
        click("Sistem")
        assertTrue(locales().isEmpty && vm.languageTag.value == "system")
    }

    /** Job 22: the card reads free; unlock reports the missing catalog and restore leaves it free; paid states read as such. */
    @Test
    fun proEntitlementStaysFreeWithoutStore() {
        openSettings()
        assertTrue(exists("Free version"))
        click("Unlock DashDog Pro · \$4.99")
        assertTrue(exists("Play Billing product catalog unavailable in offline/dev build."))
        click("Restore purchases")
        assertTrue(exists("Free version"))
        assertEquals(EntitlementStatus.FREE, vm.entitlementState.value.status)

        // Paid states are set here by the test alone, to read the card.
        entitlement().value = EntitlementState(EntitlementStatus.PRO_ACTIVE)
        frames()
        assertTrue(exists("Pro: active") && !exists("Unlock DashDog Pro", substring = true))
        entitlement().value = EntitlementState(EntitlementStatus.PRO_OFFLINE_GRACE)
        frames()
        assertTrue(exists("Pro: offline grace period"))
    }

    /** Job 23: import a layout file, list it, select it, export the active preset, delete it. */
    @Test
    fun customLayoutsImportSelectExportDelete() {
        openSettings()
        assertTrue(exists("No custom layouts yet", substring = true))
        importFile("mine.json", layoutJson("my_layout", "My Layout"))
        assertTrue(exists("Imported \"My Layout\""))
        val widgets = vm.presets.value.first().pages.sumOf { it.widgets.size }
        assertTrue(exists("my_layout.json · $widgets widgets"))

        click("My Layout")
        assertEquals("my_layout", vm.presets.value[vm.activePresetIndex.value].id)
        // The document provider's stream for the file the user creates.
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/out.json")
        shadowOf(compose.activity.contentResolver).registerOutputStream(uri, out)
        click("Export JSON")
        assertEquals("my_layout.dashdog.json", pick(uri).getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(exists("Layout exported"))
        assertEquals("My Layout", DashboardPresetParser.parseAndValidate(out.toString()).name)
        icon("Back to cockpit")
        assertTrue(exists("MY LAYOUT ▾"))

        icon("Settings")
        click("Delete")
        assertTrue(exists("No custom layouts yet", substring = true))
        assertFalse(vm.presets.value.any { it.id == "my_layout" })
    }

    /** Job 24: the licenses button opens a modal with the bundled licenses text; OK closes it. */
    @Test
    fun aboutShowsThirdPartyLicenses() {
        openSettings()
        click("Third-party licenses")
        val text = compose.activity.assets.open("third_party_licenses.txt").bufferedReader().readText()
        assertTrue(exists(text))
        click("OK")
        assertFalse(exists(text))
    }

    // ---- rules and error paths ----

    /** Import/export failures: bad JSON, the free slot limit (lifted by Pro), a cancelled picker, an unwritable file. */
    @Test
    fun customLayoutFailuresAreReported() {
        openSettings()
        importFile("bad.json", "{ not a layout")
        assertTrue(exists("Import failed: ", substring = true))
        (1..3).forEach { importFile("l$it.json", layoutJson("slot_$it", "Slot $it")) }
        importFile("l4.json", layoutJson("slot_4", "Slot 4"))
        assertTrue(exists("The free version's custom layout slots are full. Delete a layout or unlock Pro to save more."))
        assertEquals(3, vm.customPresetCount())
        entitlement().value = EntitlementState(EntitlementStatus.PRO_ACTIVE) // set by the test alone
        importFile("l4.json", layoutJson("slot_4", "Slot 4"))
        assertTrue(exists("Imported \"Slot 4\""))

        click("Export JSON")
        pick(null)
        assertTrue(exists("Imported \"Slot 4\""))
        click("Export JSON")
        pick(Uri.fromFile(File(compose.activity.cacheDir, "missing/dir/out.json")))
        assertTrue(exists("Export failed: ", substring = true))
    }

    /** The cached purchase grants Pro only within the 7-day offline grace; otherwise the status is free. */
    @Test
    fun cachedPurchaseGraceWindow() {
        val prefs = app.getSharedPreferences("dashdog_entitlements", Context.MODE_PRIVATE)
        fun statusWith(owned: Boolean, ageMs: Long): EntitlementStatus {
            prefs.edit().putBoolean("pro_owned", owned).putLong("last_verified_ms", System.currentTimeMillis() - ageMs).commit()
            return BillingEntitlementManager(app, CoroutineScope(Dispatchers.Unconfined)).entitlement.value.status
        }
        val day = 24 * 60 * 60 * 1000L
        assertEquals(EntitlementStatus.PRO_OFFLINE_GRACE, statusWith(true, day))
        assertEquals(EntitlementStatus.FREE, statusWith(true, 8 * day))
        assertEquals(EntitlementStatus.FREE, statusWith(false, day))
    }
}
