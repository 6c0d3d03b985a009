/*
 * Runs MainActivity under Robolectric and checks the view model it creates by calling its methods
 * and reading its state flows. Each test calls launch first, because vm and app read through the
 * lateinit controller. After view model calls, a test either drains the paused main looper with
 * idle, or with settle also waits real time so background threads can post their results. After
 * every test, close stops any transport the test started and destroys the activity.
 */
package com.evberix.dashdog.viewmodel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evberix.dashdog.DashDogApplication
import com.evberix.dashdog.FreshViewModelFactory
import com.evberix.dashdog.MainActivity
import com.evberix.dashdog.billing.BillingEntitlementManager
import com.evberix.dashdog.billing.EntitlementState
import com.evberix.dashdog.billing.EntitlementStatus
import com.evberix.dashdog.protocol.DashboardPresetParser
import com.evberix.dashdog.protocol.SessionMetaMessage
import com.evberix.dashdog.transport.BondedBluetoothDevice
import com.evberix.dashdog.transport.TransportEndpoint
import com.evberix.dashdog.transport.TransportState
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The view model's rules, through DashDogViewModel as MainActivity creates it over DashDogApplication. */
@RunWith(RobolectricTestRunner::class)
class DashDogViewModelTest {
    /**
     * JUnit needs a public field or method for a rule, so the annotation goes on the Kotlin
     * property's getter.
     */
    @get:Rule
    val freshFactory = FreshViewModelFactory()

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The getter is evaluated on every access, so once the pairing test rebuilds controller, vm
     * refers to the new activity's view model.
     */
    private val vm get() = controller.get().viewModel
    private val app get() = vm.getApplication<DashDogApplication>()

    private fun launch(intent: Intent? = null) {
        // The cockpit redraws every frame: frames run only as the clock moves, so idling ends.
        ShadowChoreographer.setPaused(true)
        // setup() moves the activity through create, start and resume; with a null intent there is
        // no pairing link to handle.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Drains the work the activity and view model posted to the main looper while starting up.
        idle()
    }

    @After
    fun close() {
        // Runs before the activity is destroyed, so a LAN or demo source started by a test ends
        // with that test.
        vm.disconnectActiveTransport()
        controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's background threads (demo ticker, sockets) run, then what they posted to the main thread. */
    private fun settle(ms: Long = 300) {
        // Real time passes for the background threads, and only idle then runs what they posted to
        // the paused main looper.
        Thread.sleep(ms)
        idle()
    }

    private fun activeId() = vm.presets.value[vm.activePresetIndex.value].id

    /**
     * Copies the first preset with a new id and the name "N <id>", so a push of
     * presetJson("bt_push") should show the notice "N bt_push".
     */
    private fun presetJson(id: String) = DashboardPresetParser.encodeToJson(vm.presets.value[0].copy(id = id, name = "N $id"))

    /**
     * Binding to port 0 makes the OS choose a free loopback port, and use closes the socket so the
     * view model can bind that port.
     */
    private fun freePort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    @Test
    fun demoCyclesTruckGt3OffFeedingTheStoreAndNightFollowsHeadlights() {
        launch()
        val store = vm.telemetryStore
        // As the assertions show, each call moves one step through IDLE, DEMO_TRUCK, DEMO_GT3 and
        // back to IDLE.
        vm.cycleDemoProfile()
        settle()
        assertEquals(TelemetrySourceMode.DEMO_TRUCK, vm.sourceMode.value)
        assertEquals("demo_ets2", store.sessionMeta.value.sim)
        val ticks = store.currentTickVersion()
        assertFalse(vm.isNightModeEffective().value)
        // A momentary button sends press then release: only the press toggles the demo's lights.
        vm.sendButtonCommand("lights_cycle", "press", 0)
        vm.sendButtonCommand("lights_cycle", "release", 0)
        settle()
        assertTrue(store.currentTickVersion() > ticks)
        assertTrue(vm.isNightModeEffective().value)
        vm.cycleDemoProfile()
        settle()
        assertEquals(TelemetrySourceMode.DEMO_GT3, vm.sourceMode.value)
        assertEquals("demo_ac", store.sessionMeta.value.sim)
        assertFalse(vm.isNightModeEffective().value)
        vm.cycleDemoProfile()
        settle()
        assertEquals(TelemetrySourceMode.IDLE, vm.sourceMode.value)
        // The tick version must stay the same over a further 300 ms, which shows that returning to
        // IDLE stops the demo ticker.
        val stopped = store.currentTickVersion()
        settle()
        assertEquals(stopped, store.currentTickVersion())
        // A forced value wins over the headlights; only AUTO follows them.
        assertTrue(isNightModeEffective(NightModeOverride.FORCE_NIGHT, false))
        assertFalse(isNightModeEffective(NightModeOverride.FORCE_DAY, true))
    }

    @Test
    fun presetAndPageSelectionDraftSavesNeverTouchBuiltInsAndDeleteKeepsTheActivePreset() {
        launch()
        val builtIns = vm.presets.value
        vm.selectPresetById("minimal_oled_cluster")
        assertEquals("minimal_oled_cluster", activeId())
        vm.togglePage()
        assertEquals(1, vm.activePageIndex.value)
        vm.togglePage()
        assertEquals(0, vm.activePageIndex.value)
        vm.togglePage()
        // An out-of-range index is clamped to the last built-in preset, and any page change resets
        // the page to 0.
        vm.selectPresetIndex(99)
        assertEquals(builtIns.lastIndex, vm.activePresetIndex.value)
        assertEquals(0, vm.activePageIndex.value)

        // Built-ins are never overwritten: as new the draft gets its own id; a plain save gets "_custom".
        val copy = vm.savePresetDraft(builtIns[0].copy(name = "Mine"), preserveAsNew = true).getOrThrow()
        assertNotEquals(builtIns[0].id, copy.id)
        assertEquals(copy.id, activeId())
        assertEquals("euro_heavy_truck_custom", vm.saveCustomPreset(builtIns[0].copy(name = "X")).getOrThrow().id)
        // Saved drafts are added after the built-ins, so the first builtIns.size entries must stay
        // equal to the list as it was at launch.
        assertEquals(builtIns, vm.presets.value.take(builtIns.size))
        // A built-in id cannot be deleted, so this returns false.
        assertFalse(vm.deleteCustomPreset(builtIns[0].id))

        // Deleting another preset re-finds the active one; deleting the active one falls back to the first, page 0.
        assertTrue(vm.deleteCustomPreset("euro_heavy_truck_custom"))
        assertEquals(copy.id, activeId())
        // The page is moved off 0 first, so the reset to page 0 after deleting the active preset
        // can be seen.
        vm.togglePage()
        assertTrue(vm.deleteCustomPreset(copy.id))
        assertEquals(0, vm.activePresetIndex.value)
        assertEquals(0, vm.activePageIndex.value)
        assertEquals(builtIns, vm.presets.value)
    }

    @Test
    fun freeTierSlotLimitBlocksNewPresetsOnImportAndSaveButNotOverwritesOrPro() {
        launch()
        // Each import activates the new preset, so the last one imported is active; the c2 check
        // below means the loop imports c0, c1 and c2.
        repeat(FREE_CUSTOM_PRESET_SLOTS) { assertTrue(vm.importPresetFromJson(presetJson("c$it")).contains("imported")) }
        assertEquals("c2", activeId())
        assertTrue(vm.importPresetFromJson("{ not json").contains("failed"))
        assertTrue(vm.importPresetFromJson(presetJson("c9")).contains("blocked"))
        val file = File(app.cacheDir, "c9.json").apply { writeText(presetJson("c9")) }
        // The URI path reports the limit as a failed Result with the message FREE_SLOT_LIMIT, not
        // as a notice string.
        assertEquals("FREE_SLOT_LIMIT", vm.importPresetFromUri(Uri.fromFile(file)).exceptionOrNull()?.message)
        assertEquals("FREE_SLOT_LIMIT", vm.savePresetDraft(vm.presets.value[0], preserveAsNew = true).exceptionOrNull()?.message)
        // Overwriting a custom preset takes no new slot.
        assertEquals("Renamed", vm.saveCustomPreset(vm.presets.value.first { it.id == "c0" }.copy(name = "Renamed")).getOrThrow().name)
        assertEquals(FREE_CUSTOM_PRESET_SLOTS, vm.customPresetCount())
        vm.deleteCustomPreset("c0")
        // Deleting c0 frees a slot, so the same file now imports. The next check expects a URI
        // import to leave c2 active.
        assertEquals("c9", vm.importPresetFromUri(Uri.fromFile(file)).getOrThrow().id)
        assertEquals("c2", activeId())

        // Pro (set here by the test alone; billing has no store) has no limit.
        @Suppress("UNCHECKED_CAST")
        val entitlement = BillingEntitlementManager::class.java.getDeclaredField("_entitlement")
            .apply { isAccessible = true }.get(app.billingManager) as MutableStateFlow<EntitlementState>
        entitlement.value = EntitlementState(EntitlementStatus.PRO_ACTIVE)
        assertTrue(vm.importPresetFromJson(presetJson("c10")).contains("imported"))
        assertEquals(FREE_CUSTOM_PRESET_SLOTS + 1, vm.customPresetCount())
    }

    @Test
    fun preferencesSurviveANewViewModel() {
        launch()
        vm.setUseImperialUnits(true)
        vm.setReducedMotion(true)
        vm.setOledBurnInDrift(true)
        vm.setAutoSwitchPresetByGame(true)
        vm.setLanguageTag("tr")
        // Clearing the store clears the old view model, so the provider must build a new one, and
        // these values can only come from stored preferences.
        controller.get().viewModelStore.clear()
        val fresh = ViewModelProvider(controller.get())[DashDogViewModel::class.java]
        assertNotSame(vm, fresh)
        assertEquals(
            listOf(true, true, true, true, "tr"),
            listOf(fresh.useImperialUnits.value, fresh.reducedMotion.value, fresh.oledBurnInDrift.value,
                fresh.autoSwitchPresetByGame.value, fresh.languageTag.value),
        )
    }

    @Test
    fun collectorsSwitchPresetBySimInLiveModesAndActivatePushedPresets() {
        launch()
        // Idling after each update lets the view model's collectors handle the new session meta
        // before the test asserts.
        fun meta(sim: String, seq: Long = 0) {
            vm.telemetryStore.updateSessionMeta(SessionMetaMessage(sim = sim, seq = seq))
            idle()
        }
        // Puts the source in LAN mode; both ports come from freePort, so nothing answers there.
        vm.connectLan("127.0.0.1", freePort(), freePort())
        // Auto-switch is still off, so "ats" leaves the default preset active.
        meta("ats")
        assertEquals("euro_heavy_truck", activeId())
        vm.setAutoSwitchPresetByGame(true)
        vm.togglePage()
        // "ACC" in capitals still selects gt_race_dash, so sim names are matched without regard to
        // case, and the page is reset to 0.
        meta("ACC")
        assertEquals("gt_race_dash", activeId())
        assertEquals(0, vm.activePageIndex.value)
        // The same sim again keeps the user's own choice; an unknown sim changes nothing.
        vm.selectPresetIndex(0)
        meta("acc", seq = 2)
        meta("beamng")
        assertEquals("euro_heavy_truck", activeId())
        meta("ats")
        assertEquals("american_truck_sim", activeId())
        // Switching to a demo source leaves the live modes, so "f1" below must not change the
        // preset.
        vm.cycleDemoProfile()
        meta("f1")
        assertEquals("american_truck_sim", activeId())

        // preset_push from either transport: imported, activated, notice shown; bad JSON dropped.
        fun push(transport: Any, json: String) {
            @Suppress("UNCHECKED_CAST")
            val flow = transport.javaClass.getDeclaredField("_incomingPresets")
                .apply { isAccessible = true }.get(transport) as MutableSharedFlow<String>
            flow.tryEmit(json)
            idle()
        }
        push(app.lanTransport, presetJson("lan_push"))
        assertEquals("lan_push", activeId())
        assertEquals("N lan_push", vm.presetPushNotice.value)
        // Broken JSON must be dropped without a notice, leaving lan_push active until the valid
        // push.
        push(app.bluetoothTransport, "{ broken")
        push(app.bluetoothTransport, presetJson("bt_push"))
        assertEquals("bt_push", activeId())
        assertEquals("N bt_push", vm.presetPushNotice.value)
    }

    @Test
    fun pairingLinkFillsFormConnectsLanAndRoutesToCockpitWhileBadTextIsRefused() {
        val tcp = freePort()
        val udp = freePort()
        val link = "dashdog://pair?host=127.0.0.1&tcp=$tcp&udp=$udp&name=Rig"
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(listOf("127.0.0.1", "$tcp", "$udp"), listOf(vm.hostInput.value, vm.tcpPortInput.value, vm.udpPortInput.value))
        assertEquals(TelemetrySourceMode.LAN, vm.sourceMode.value)
        // Nothing is listening on these ports, so depending on timing the transport may be
        // Connecting or Reconnecting; either one carries the endpoint.
        val endpoint = when (val s = vm.transportState.value) {
            is TransportState.Connecting -> s.endpoint
            is TransportState.Reconnecting -> s.endpoint
            else -> null
        }
        assertEquals(TransportEndpoint.Lan("127.0.0.1", tcp, udp, label = "Rig"), endpoint)
        // The link is handled once: an activity restored from its saved state doesn't connect again.
        vm.disconnectActiveTransport()
        val saved = Bundle().also { controller.saveInstanceState(it) }
        controller.pause().stop().destroy()
        // The activity is rebuilt with the same intent plus the saved bundle, the case in which
        // the link must not be handled again.
        controller = Robolectric.buildActivity(MainActivity::class.java, controller.intent).setup(saved)
        idle()
        assertEquals(TelemetrySourceMode.IDLE, vm.sourceMode.value)

        val routes = mutableListOf<String>()
        // An Unconfined collector records each route event as soon as it is emitted; it runs in
        // viewModelScope, so it ends with the view model.
        vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.deepLinkRouteEvent.toList(routes) }
        // Clearing the host field means the later empty-host check shows that none of the refused
        // payloads filled the form.
        vm.updateHostInput("")
        // Refused payloads in order: plain text, a pair link with no host, an https scheme, and a
        // dashdog link whose target is not pair.
        for (bad in listOf("hello", "dashdog://pair?tcp=1", "https://example.com/pair?host=127.0.0.1", "dashdog://other?host=127.0.0.1")) {
            assertFalse(bad, vm.handleIncomingPairingPayload(bad))
        }
        vm.connectLan() // the empty host field starts nothing
        assertEquals(TelemetrySourceMode.IDLE, vm.sourceMode.value)
        assertEquals("", vm.hostInput.value)
        // Spaces around the link are accepted; the payload fills the form, connects LAN and sends
        // one "cockpit" route.
        assertTrue(vm.handleIncomingPairingPayload(" $link "))
        idle()
        assertEquals(listOf("cockpit"), routes)
        assertEquals(TelemetrySourceMode.LAN, vm.sourceMode.value)
        assertEquals("127.0.0.1", vm.hostInput.value)

        // Transport state follows the source mode: Bluetooth shows its own transport's state.
        vm.connectBluetooth(BondedBluetoothDevice("Rig BT", "00:11:22:33:44:55"))
        idle()
        // No Bluetooth permission is granted in this test, so the state shown is the Bluetooth
        // transport's own error, not the LAN state.
        assertEquals(TransportState.Error("Bluetooth permission not granted"), vm.transportState.value)
    }
}
