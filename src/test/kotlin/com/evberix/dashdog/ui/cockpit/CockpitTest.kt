/*
 * Runs MainActivity's cockpit screen under Robolectric with Compose's test clock held by hand, and
 * checks layout, switch state, colours and the commands sent, through the semantics tree. frames
 * idles the main looper and advances the clock, so the UI moves only when a test asks; waitFor
 * mixes real sleeps with these frames for work done on other threads, such as a PcBridgeStub
 * connection. cell recomputes where a grid cell should land from the root bounds and density, and
 * the placement tests compare node bounds with it within 1.5 px. Tests drive the activity's view
 * model and telemetry store directly, and the last test checks CockpitFrameState without any UI.
 */
package com.evberix.dashdog.ui.cockpit

import android.app.LocaleManager
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import com.evberix.dashdog.FreshViewModelFactory
import com.evberix.dashdog.MainActivity
import com.evberix.dashdog.bridgestub.PcBridgeStub
import com.evberix.dashdog.protocol.ButtonBoxConfig
import com.evberix.dashdog.protocol.ButtonSpec
import com.evberix.dashdog.protocol.DashboardPage
import com.evberix.dashdog.protocol.DashboardPresetParser
import com.evberix.dashdog.protocol.NumericReadoutConfig
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.protocol.WidgetSpec
import com.evberix.dashdog.transport.TransportState
import com.evberix.dashdog.viewmodel.TelemetrySourceMode
import java.net.DatagramSocket
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CockpitTest {
    /**
     * Order 0 makes this rule the outer one, so its setup is in place before the compose rule
     * (order 1) launches MainActivity.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use reads the view model of the current activity.
     */
    private val vm get() = compose.activity.viewModel
    /**
     * Stubs started by connectToStub; tearDown disconnects the app first and then stops each one.
     */
    private val stubs = mutableListOf<PcBridgeStub>()

    @After
    fun tearDown() {
        vm.disconnectActiveTransport()
        stubs.forEach { it.stop() }
    }

    // ---- helpers ----

    private fun frames(ms: Long = 100) {
        // Idling the main looper runs posted work first; advancing the test clock then runs
        // recomposition, layout and animations for that many milliseconds.
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(ms)
    }

    private fun start() {
        // With autoAdvance off, time moves only through frames; the first 500 ms let the first
        // composition and any start-up animation settle.
        compose.mainClock.autoAdvance = false
        frames(500)
    }

    /**
     * The deadline is 8 seconds of real time, because the awaited work runs on real threads. Each
     * pass sleeps 20 ms and then advances 32 ms of test clock so the UI can show the result.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            frames(32)
        }
    }

    /**
     * With substring true, a node matches when its text only contains the given text.
     */
    private fun exists(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * The 400 ms after a click gives menus, dialogs and page changes time to settle.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { frames(400) }
    /**
     * Switches are found by their content description, which is the label on the key.
     */
    private fun switch(label: String) = compose.onNodeWithContentDescription(label)
    /**
     * The state description is the "ON" or "OFF" text that the checks compare.
     */
    private fun state(label: String) = switch(label).fetchSemanticsNode().config[SemanticsProperties.StateDescription]
    private fun bounds(label: String): Rect = switch(label).fetchSemanticsNode().boundsInRoot

    /**
     * The GetTextLayoutResult semantics action fills out with the node's text layout; the colour
     * comes from the style that layout was built with. The unmerged tree is searched so the text
     * node itself is found rather than a merged parent.
     */
    private fun textColor(text: String): Color {
        val out = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style.color
    }

    /** Starts a bridge stand-in and connects the app to it over LAN, as the connect screen does. */
    private fun connectToStub(sim: String = "ets2"): PcBridgeStub {
        // All stub ports are 0, so the bound port comes from boundPort.
        val stub = PcBridgeStub(port = 0, udpPort = 0, discoveryPort = 0, sim = sim).start().also { stubs += it }
        // A DatagramSocket on port 0 is opened and closed only to obtain a local port number for
        // the app's UDP side.
        vm.connectLan("127.0.0.1", stub.boundPort, DatagramSocket(0).use { it.localPort })
        waitFor("connected") { vm.transportState.value is TransportState.Connected }
        return stub
    }

    /** The grid cell (x, y, w, h) of the preset's grid in root pixels, as CockpitGridSurface lays it out. */
    private fun cell(x: Int, y: Int, w: Int, h: Int, gapPx: Int = 8, safePx: Int = 12): Rect {
        // Columns are 24 and rows 12. Each column stride is (usable width + gap) / 24, so a cell's
        // right edge is its stride end minus one gap. Example at density 1 with a 1024 px root,
        // safe 12, gap 8: (1024 − 16 − 24 + 8) / 24 = 41.33 px per column. The height takes off 52
        // dp, the 48 dp above the grid plus 4 dp of bottom padding.
        val d = compose.density.density
        val root = compose.onRoot().fetchSemanticsNode().boundsInRoot
        // Column padding 8dp/4dp, 40dp status bar and a 4dp spacer above the grid; then the safe padding.
        val left = 8 * d + safePx
        val top = 48 * d + safePx
        val cellW = (root.width - 16 * d - 2 * safePx + gapPx) / 24
        val cellH = (root.height - 52 * d - 2 * safePx + gapPx) / 12
        return Rect(left + cellW * x, top + cellH * y, left + cellW * (x + w) - gapPx, top + cellH * (y + h) - gapPx)
    }

    /**
     * A tolerance of 1.5 px absorbs rounding between dp and pixels.
     */
    private fun assertNear(expected: Float, actual: Float) =
        assertTrue("expected $expected, was $actual", abs(expected - actual) <= 1.5f)

    // ---- jobs ----

    /** Job 2: the active preset's page sits on the 24×12 grid, follows the store, and drifts when OLED drift is on. */
    @Test
    fun dashboardDrawsActivePageOnGridFromStore() {
        start()
        // Default Truck, page "cluster": the cab switches fill x 0..24, y 9..12; inside, 8dp box and 2dp key padding.
        val d = compose.density.density
        // The cab switches are expected to sit 10 dp inside their box: 8 dp of box padding plus 2
        // dp of key padding.
        val box = cell(0, 9, 24, 3)
        val ignition = bounds("IGNITION")
        assertNear(box.left + 10 * d, ignition.left)
        assertNear(box.top + 10 * d, ignition.top)
        assertNear(box.bottom - 10 * d, ignition.bottom)
        assertEquals("OFF", state("IGNITION"))
        // Setting FLAG_ENGINE_RUNNING in the store is expected to turn IGNITION to ON after a
        // single frame.
        vm.telemetryStore.commitSnapshot { it.flags = ProtocolConstants.FLAG_ENGINE_RUNNING }
        frames()
        assertEquals("ON", state("IGNITION"))

        // With drift on, the key is expected to move by more than 0.5 px and by at most 2 dp on
        // either axis.
        vm.setOledBurnInDrift(true)
        frames(200)
        val drifted = bounds("IGNITION")
        val shift = maxOf(abs(drifted.left - ignition.left), abs(drifted.top - ignition.top))
        assertTrue("drift $shift", shift > 0.5f && shift <= 2 * d + 0.5f)
        vm.setOledBurnInDrift(false)
        frames(200)
        // Turning drift off is expected to return the key to its exact original bounds.
        assertEquals(ignition, bounds("IGNITION"))
    }

    /** Job 3: the demo button cycles truck → GT3 → off; the dashboard and switches follow the demo and act on it. */
    @Test
    fun demoCyclesProfilesAndButtonsActOnIt() {
        start()
        // DEMO OFF is the label shown while idle; clicking it starts the truck demo.
        click("DEMO OFF")
        assertEquals(TelemetrySourceMode.DEMO_TRUCK, vm.sourceMode.value)
        assertEquals("demo_ets2", vm.sessionMeta.value.sim)
        // The "MAX 8" substring matches the session stats readout once the demo has driven above
        // 80 km/h.
        waitFor("demo telemetry") { state("IGNITION") == "ON" && exists("MAX 8", substring = true) }
        // Each click on the page toggle moves to the next page, whose label then replaces it; the
        // route text is checked on the second page.
        click("CLUSTER (1/3)")
        assertTrue(exists("Rotterdam → Munich"))
        click("GPS MAP (2/3)")
        click("LIGHTS")
        waitFor("lights on") { state("LIGHTS") == "ON" }
        // IGNITION is momentary: press toggles the engine, the release must not toggle it back.
        switch("IGNITION").performClick()
        waitFor("engine off") { state("IGNITION") == "OFF" }
        // The real sleep gives the demo time to produce more frames, so a release that wrongly
        // toggled the engine back would show as ON.
        Thread.sleep(200)
        frames()
        assertEquals("OFF", state("IGNITION"))

        // DEMO ON is clicked twice: the first click switches to GT3, the second returns to IDLE.
        click("DEMO ON")
        assertEquals(TelemetrySourceMode.DEMO_GT3, vm.sourceMode.value)
        assertEquals("demo_ac", vm.sessionMeta.value.sim)
        click("DEMO ON")
        assertEquals(TelemetrySourceMode.IDLE, vm.sourceMode.value)
        assertTrue(exists("DEMO OFF"))
    }

    /** Job 4: the preset menu activates another preset; the page toggle steps through its pages and wraps. */
    @Test
    fun presetMenuAndPageToggle() {
        start()
        click("DEFAULT TRUCK ▾")
        click("GT RACE")
        // The menu label follows the active preset's name.
        assertTrue(exists("GT RACE ▾"))
        click("CLUSTER (1/3)")
        click("GPS MAP (2/3)")
        assertTrue(exists("BUTTON BOX (3/3)"))
        switch("PIT LIMIT").assertExists()
        // On the last page the toggle wraps back to the first, index 0.
        click("BUTTON BOX (3/3)")
        assertTrue(exists("CLUSTER (1/3)"))
        assertEquals(0, vm.activePageIndex.value)
    }

    /** Job 5: max speed and distance from the store are shown; tapping them resets the session stats. */
    @Test
    fun sessionStatsShownAndReset() {
        start()
        // 200 km/h for 9 × 2 s = 1.0 km.
        for (i in 1..10) vm.telemetryStore.commitSnapshot { it.timestampMs = i * 2_000L; it.speedKmh = 200f }
        frames()
        // The readout shows the max speed and distance; clicking it resets the stats, so the max
        // goes back to 0.
        click("MAX 200 km/h · 1.0 km")
        assertEquals(0f, vm.sessionStats.value.sessionMaxSpeedKmh)
        assertTrue(!exists("MAX 200 km/h · 1.0 km"))
    }

    /** Job 6: in LAN mode a momentary button sends press then release; a toggle sends one pulse. */
    @Test
    fun buttonBoxSendsCommandsToPc() {
        start()
        val stub = connectToStub()
        // Only a down is sent, so the key stays held until the up below; this way press and
        // release arrive as separate commands.
        switch("IGNITION").performTouchInput { down(center) }
        val press = stub.buttonCommands.poll(5, TimeUnit.SECONDS)!!
        assertEquals("engine_start_stop" to "press", press.actionId to press.state)
        switch("IGNITION").performTouchInput { up() }
        assertEquals("release", stub.buttonCommands.poll(5, TimeUnit.SECONDS)!!.state)
        // A toggle key sends one pulse of 80 ms, and no second command may follow within 300 ms.
        switch("LIGHTS").performClick()
        val pulse = stub.buttonCommands.poll(5, TimeUnit.SECONDS)!!
        assertEquals(Triple("lights_cycle", "pulse", 80), Triple(pulse.actionId, pulse.state, pulse.pulseMs))
        assertNull(stub.buttonCommands.poll(300, TimeUnit.MILLISECONDS))
    }

    /** Job 7: CLOSE PC asks for confirmation, then sends shutdown_bridge. */
    @Test
    fun closePcBridgeAfterConfirm() {
        start()
        val stub = connectToStub()
        frames()
        // The first click only opens the dialog; shutdown is sent after "Close bridge" is
        // confirmed.
        click("CLOSE PC")
        assertTrue(exists("Close PC Bridge?"))
        click("Close bridge")
        assertTrue(stub.shutdownRequested.await(5, TimeUnit.SECONDS))
    }

    /** Job 8: a preset pushed by the PC is imported, activated and announced. */
    @Test
    fun presetPushedFromPcIsActivated() {
        start()
        val stub = connectToStub()
        // The last built-in preset is copied under a new id and name, so the import can be told
        // apart from the original.
        val json = DashboardPresetParser.encodeToJson(vm.presets.value.last().copy(id = "pc_layout", name = "PC Layout"))
        // The push is repeated until the stub reports one delivery, which covers the time before
        // the app has subscribed.
        waitFor("push delivered") { stub.pushPreset(json) == 1 }
        waitFor("notice") { exists("Layout received from PC: PC Layout") }
        // The pushed preset must also become the active one, not only be imported.
        assertEquals("pc_layout", vm.presets.value[vm.activePresetIndex.value].id)
        assertTrue(exists("PC LAYOUT ▾"))
    }

    /** Job 9: with auto-switch on, the session's sim selects its built-in preset. */
    @Test
    fun autoSwitchPresetByGame() {
        start()
        // Auto-switch is turned on before connecting, so the stub's session meta with sim "ats"
        // selects the preset.
        vm.setAutoSwitchPresetByGame(true)
        connectToStub(sim = "ats")
        waitFor("american truck active") { exists("AMERICAN TRUCK ▾") }
        assertEquals("american_truck_sim", vm.presets.value[vm.activePresetIndex.value].id)
    }

    /** Job 10: in AUTO either headlight bit turns the night palette on; lights off return to day. */
    @Test
    fun nightModeFollowsHeadlights() {
        start()
        // The IGNITION label's colour before any flags are set serves as the day colour.
        val day = textColor("IGNITION")
        // Low beam gives night, no lights give day again, and high beam gives night; the colour
        // differing from the day colour is the night check.
        for ((flags, night) in listOf(ProtocolConstants.FLAG_HEADLIGHTS_LOW to true, 0 to false, ProtocolConstants.FLAG_HEADLIGHTS_HIGH to true)) {
            vm.telemetryStore.commitSnapshot { it.flags = flags }
            frames()
            assertEquals("flags $flags", night, textColor("IGNITION") != day)
        }
    }

    /** Job 11: session_meta.language is applied only while the app language is "system". */
    @Test
    fun sessionLanguageFollowedWhileSystem() {
        start()
        val locales = compose.activity.getSystemService(LocaleManager::class.java)
        // With an explicit language chosen, the session's "tr" must not be applied to the
        // application locales.
        vm.setLanguageTag("en")
        vm.telemetryStore.updateSessionMeta(SessionMetaMessage(sim = "ets2", language = "tr"))
        frames()
        assertEquals("", locales.applicationLocales.toLanguageTags())
        // Switching to "system" applies the session language already held in the store, with no
        // new session meta sent.
        vm.setLanguageTag("system")
        frames()
        assertEquals("tr", locales.applicationLocales.toLanguageTags())
    }

    // ---- rules ----

    /** Grid placement of a custom page: cell origin and span; slots past rows × columns are not drawn; labels as stored. */
    @Test
    fun gridPlacesWidgetsByCellAndButtonBoxBySlot() {
        start()
        // "My Lights" is the label stored for btn_lights; it is expected to be drawn as stored, so
        // LIGHTS never appears.
        val buttons = listOf("btn_lights" to "My Lights", "b2" to "Second", "b3" to "Third")
            .map { (id, label) -> ButtonSpec(id = id, label = label, actionId = id, mode = "toggle") }
        // The config is a 2-column, 1-row box, so only two slots exist and the third button has
        // none.
        val config = Json.encodeToJsonElement(ButtonBoxConfig.serializer(), ButtonBoxConfig(2, 1, buttons)).jsonObject
        // One button_box widget with origin (6, 3) and span 12 × 6.
        val page = DashboardPage("p", "P", listOf(WidgetSpec("bb", "button_box", 6, 3, 12, 6, config = config)))
        // The first preset is copied with only this page and imported; importing is expected to
        // make it active, since the checks run on it directly.
        vm.importPresetFromJson(DashboardPresetParser.encodeToJson(vm.presets.value[0].copy(id = "grid_case", name = "Grid Case", pages = listOf(page))))
        frames()
        val d = compose.density.density
        val box = cell(6, 3, 12, 6)
        val first = bounds("My Lights")
        val second = bounds("Second")
        // The first slot is expected at the box's top-left corner and the second at its
        // bottom-right, each inset 10 dp.
        assertNear(box.left + 10 * d, first.left)
        assertNear(box.top + 10 * d, first.top)
        assertNear(box.right - 10 * d, second.right)
        assertNear(box.bottom - 10 * d, second.bottom)
        assertTrue(!exists("Third") && !exists("LIGHTS"))
    }

    /** CockpitFrameState: bindings, smoothing, unit conversion and value formats. */
    @Test
    fun frameStateBindingsUnitsAndFormats() {
        val f = CockpitFrameState()
        f.snapshot.apply {
            speedKmh = 100f; turboBar = 1.2f; oilTempC = 90f; fuelLiters = 60f; brake01 = 0.5f; steerNorm = -1f
            gear = -1; lap = 3; totalLaps = 10; position = 2; totalCars = 20; bestLapMs = 83456; deltaMs = 1234
            navTimeSec = 3725; batteryVoltage = 27.84f
        }
        // The smoothed speed starts at 0 and reaches 100 after stepSmoothing(1f).
        assertEquals(0f, f.resolveFloat("core.speedKmh", smoothed = true))
        f.stepSmoothing(1f)
        assertEquals(100f, f.resolveFloat("core.speedKmh", smoothed = true), 0.01f)
        // Trace: brake 0.5 × 65535 = 32767.5, and steer −1 × 32767 = −32767. An unknown binding
        // resolves to 0.
        assertEquals(32767.5f, f.resolveFloat("core.brake"), 0.01f)
        assertEquals(-32767f, f.resolveFloat("core.steer"))
        assertEquals(0f, f.resolveFloat("core.nothing"))
        f.useImperialUnits = true
        // Imperial: 100 km/h is 62.14 mph, 1.2 bar is 17.40 psi, 90 °C is 194 °F, and 60 L is
        // 15.85 US gallons.
        assertEquals(62.14f, f.resolveFloat("core.speedKmh"), 0.01f)
        assertEquals(17.40f, f.resolveFloat("core.turboBar"), 0.01f)
        assertEquals(194f, f.resolveFloat("fluids.oilTempC"), 0.01f)
        assertEquals(15.85f, f.resolveFloat("fluids.fuelLiters"), 0.01f)
        fun fmt(binding: String, format: String, decimals: Int = 0, sign: Boolean = false) =
            f.formatValue(binding, NumericReadoutConfig(format = format, decimals = decimals, showDeltaSign = sign))
        // Traces: gear −1 gives "R"; lap 3 of 10 gives "3/10"; position 2 gives "P2"; 83456 ms
        // gives 1:23.456; 1234 ms gives "+1.23" with the sign option and "1.23" without; 3725 s
        // (3600 + 120 + 5) gives "1h 2m", dropping the seconds; 27.84 with one decimal gives
        // "27.8".
        assertEquals(
            listOf("R", "3/10", "P2", "1:23.456", "+1.23", "1.23", "1h 2m", "27.8"),
            listOf(
                fmt("core.gear", "gear"), fmt("race.lap", "integer"), fmt("race.position", "integer"),
                fmt("race.bestLapMs", "lap_time_ms"), fmt("race.deltaMs", "delta_ms", sign = true),
                fmt("race.deltaMs", "delta_ms"), fmt("nav.timeSec", "duration_sec"), fmt("fluids.batteryVoltage", "decimal", 1),
            ),
        )
        val bits = listOf(
            "engineRunning" to ProtocolConstants.FLAG_ENGINE_RUNNING, "headlightsLow" to ProtocolConstants.FLAG_HEADLIGHTS_LOW,
            "headlightsHigh" to ProtocolConstants.FLAG_HEADLIGHTS_HIGH, "leftBlinker" to ProtocolConstants.FLAG_LEFT_BLINKER,
            "rightBlinker" to ProtocolConstants.FLAG_RIGHT_BLINKER, "hazards" to ProtocolConstants.FLAG_HAZARDS,
            "parkingBrake" to ProtocolConstants.FLAG_PARKING_BRAKE, "cruiseActive" to ProtocolConstants.FLAG_CRUISE_ACTIVE,
            "retarderActive" to ProtocolConstants.FLAG_RETARDER_ACTIVE, "absActive" to ProtocolConstants.FLAG_ABS_ACTIVE,
            "tcActive" to ProtocolConstants.FLAG_TC_ACTIVE, "pitLimiter" to ProtocolConstants.FLAG_PIT_LIMITER,
            "drsAvailable" to ProtocolConstants.FLAG_DRS_AVAILABLE, "drsActive" to ProtocolConstants.FLAG_DRS_ACTIVE,
            "lowFuelWarn" to ProtocolConstants.FLAG_LOW_FUEL_WARN, "lowAirWarn" to ProtocolConstants.FLAG_LOW_AIR_WARN,
            "overheatWarn" to ProtocolConstants.FLAG_OVERHEAT_WARN,
        )
        // Each flag binding must be active when its own bit is set and inactive when every bit
        // except that one is set (bit.inv()).
        for ((name, bit) in bits) {
            assertTrue(name, CockpitFrameState.isFlagActive(bit, "core.flags.$name"))
            assertTrue(name, !CockpitFrameState.isFlagActive(bit.inv(), "core.flags.$name"))
        }
    }
}
