package com.evberix.dashdog.ui.connect

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.evberix.dashdog.DashDogApplication
import com.evberix.dashdog.FreshViewModelFactory
import com.evberix.dashdog.MainActivity
import com.evberix.dashdog.bridgestub.PcBridgeStub
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.transport.BluetoothRfcommTransport
import com.evberix.dashdog.transport.TransportState
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** Jobs 12–17 through the connect screen, with PcBridgeStub (or Robolectric's Bluetooth shadows) as the PC. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // tall enough that the whole connect list is laid out and clickable
class ConnectTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val stubs = mutableListOf<PcBridgeStub>()
    private val vm get() = compose.activity.viewModel
    // The view model's application: AndroidViewModelFactory keeps the first test's one across tests.
    private val app get() = vm.getApplication<DashDogApplication>()

    @After
    fun tearDown() {
        vm.disconnectActiveTransport()
        stubs.forEach { it.stop() }
    }

    private fun stub(port: Int = 0, discoveryPort: Int = 0) =
        PcBridgeStub(port = port, udpPort = 0, discoveryPort = discoveryPort).start().also { stubs += it }

    private fun freeUdpPort() = DatagramSocket(0).use { it.localPort }

    /** The transports run on IO threads: move frames and real time until [cond] holds. */
    private fun waitUntil(ms: Long = 8_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; transport ${vm.transportState.value}" }
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun frames(ms: Long = 300) {
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(ms)
    }
    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick().also { frames() }
    private val pasteField get() = compose.onAllNodes(hasSetTextAction()).onFirst()

    /** Cockpit → CONNECT (the link icon reads "CONNECT" too once linked), optionally unfolding the advanced options. */
    private fun openConnect(advanced: Boolean = false) {
        compose.mainClock.autoAdvance = false
        frames(500)
        compose.onAllNodesWithContentDescription("CONNECT").onFirst().performClick()
        frames()
        if (advanced) openAdvanced()
    }

    private fun openAdvanced() {
        compose.onNodeWithText("ADVANCED OPTIONS").performClick()
        frames()
    }

    /** Connected, back on the cockpit by itself, with live telemetry in its status bar. */
    private fun awaitCockpitWithTelemetry() {
        waitUntil { vm.transportState.value is TransportState.Connected && shows("DEFAULT TRUCK ▾") && shows("MAX ") }
    }

    /** The phone's Bluetooth adapter (a Robolectric shadow) with one bonded PC. */
    private fun bondedPc(name: String, enabled: Boolean) {
        val adapter = compose.activity.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(enabled)
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName(name) }))
    }

    private fun link(s: PcBridgeStub, udp: Int) = "dashdog://pair?host=127.0.0.1&tcp=${s.boundPort}&udp=$udp&name=Rig"

    /** Job 12: the open screen probes UDP 19842; the stub's beacon lists it (name, IP, sim); rescan; tap connects. */
    @Test
    fun lanDiscoveryListsNearbyPcAndTapConnects() {
        openConnect()
        assertTrue(shows("Searching for PCs"))
        val s = stub(discoveryPort = ProtocolConstants.DISCOVERY_UDP_PORT)
        click("Search again") // probes at once; the periodic probe would only come ~2 s after opening
        waitUntil(1_200) { shows("DashDog Bridge Stub") }
        compose.onNodeWithText("127.0.0.1 · Euro Truck Simulator 2").assertExists()
        compose.onNodeWithText("DashDog Bridge Stub").performClick()
        awaitCockpitWithTelemetry()
        assertEquals(listOf("127.0.0.1", "${s.boundPort}"), listOf(vm.hostInput.value, vm.tcpPortInput.value))
    }

    /** Job 13: host/TCP/UDP fields → connect → cockpit gets UDP telemetry, session_meta, track_geometry; status row; disconnect. */
    @Test
    fun manualLanConnectStreamsOverUdpAndShowsStatusUntilDisconnect() {
        val s = stub()
        val udp = freeUdpPort()
        openConnect(advanced = true)
        compose.onNodeWithText("PC IP address").performTextInput("127.0.0.1")
        compose.onNodeWithText("TCP port").performTextReplacement("${s.boundPort}")
        compose.onNodeWithText("UDP port").performTextReplacement("$udp")
        click("Connect")
        awaitCockpitWithTelemetry()
        assertEquals(udp, s.lastHello?.udpPort)
        assertEquals("Stub Loop", vm.trackGeometry.value?.trackName)
        compose.onNodeWithText("CLUSTER (1/3)").performClick() // session_meta's job on the GPS page
        waitUntil { shows("Stubport → Loopville") }
        openConnect()
        waitUntil { (vm.transportState.value as? TransportState.Connected)?.let { it.rttMs > 0 && shows("DashDog Bridge Stub (UDP) · ${it.rttMs} ms") } == true }
        s.stop()
        waitUntil { shows("Reconnecting #") }
        click("Disconnect")
        assertEquals(TransportState.Disconnected, vm.transportState.value)
        assertTrue(!shows("Reconnecting"))
    }

    /** Job 14: USB tab → "Connect via USB" → 127.0.0.1:19840 over WebSocket only (binary telemetry). */
    @Test
    fun usbAdbConnectsToLoopback19840OverWebSocket() {
        val s = stub(port = ProtocolConstants.DEFAULT_TCP_PORT)
        openConnect(advanced = true)
        click("USB")
        assertTrue(shows("adb reverse tcp:19840 tcp:19840"))
        click("Connect via USB")
        awaitCockpitWithTelemetry()
        assertEquals("usb_adb" to false, s.lastHello?.let { it.transport to it.preferUdp })
        assertEquals("ws_binary", (vm.transportState.value as TransportState.Connected).activeTransport)
    }

    /** Job 15: Bluetooth tab → permission request → bonded PC listed → RFCOMM connect → framed stream to the cockpit. */
    @Test
    fun bluetoothAsksPermissionListsBondedPcAndStreamsFramedTelemetry() {
        bondedPc("RIG-PC", enabled = true)
        openConnect(advanced = true)
        click("Bluetooth")
        click("Grant Bluetooth permission")
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
        shadowOf(compose.activity.application).grantPermissions(*request.requestedPermissions)
        compose.runOnUiThread {
            @Suppress("DEPRECATION")
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        frames()
        compose.onNodeWithText("RIG-PC").performClick()
        val socketField = BluetoothRfcommTransport::class.java.getDeclaredField("socket").apply { isAccessible = true }
        waitUntil { socketField.get(app.bluetoothTransport) != null }
        val feeder = shadowOf(socketField.get(app.bluetoothTransport) as BluetoothSocket).inputStreamFeeder
        PcBridgeStub().also { stubs += it }.writeBluetoothStream(feeder, frames = 60)
        awaitCockpitWithTelemetry()
        assertEquals("bt_rfcomm", (vm.transportState.value as TransportState.Connected).activeTransport)
        assertEquals("Stub Loop", vm.trackGeometry.value?.trackName)
        feeder.close() // the PC goes away
        waitUntil { vm.transportState.value == TransportState.Error("Bluetooth stream closed") }
    }

    /** Job 16: QR says "unavailable" here; a pasted link or an incoming app link fills the form, connects, opens the cockpit. */
    @Test
    fun pairingLinkPastedOrOpenedConnectsAndOpensCockpit() {
        val s = stub()
        val udp = freeUdpPort()
        openConnect()
        click("Scan QR code")
        assertTrue(shows("QR scanner is not available on this device."))
        pasteField.performTextInput(link(s, udp))
        click("Apply")
        awaitCockpitWithTelemetry()
        assertEquals(listOf("127.0.0.1", "${s.boundPort}", "$udp"), listOf(vm.hostInput.value, vm.tcpPortInput.value, vm.udpPortInput.value))

        val udp2 = freeUdpPort()
        openConnect()
        click("Disconnect")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link(s, udp2)))
        assertEquals(MainActivity::class.java.name, compose.activity.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }
        awaitCockpitWithTelemetry()
        assertEquals(udp2, s.lastHello?.udpPort)
    }

    /** Job 17: the debug-only emulator shortcut fills 10.0.2.2 and the default ports; the tabs switch the panel. */
    @Test
    fun emulatorShortcutAndConnectMethodTabs() {
        openConnect(advanced = true)
        click("Emulator")
        assertEquals(listOf("10.0.2.2", "19840", "19841"), listOf(vm.hostInput.value, vm.tcpPortInput.value, vm.udpPortInput.value))
        compose.onNodeWithText("10.0.2.2").assertExists()
        click("USB")
        assertTrue(shows("adb reverse") && !shows("PC IP address"))
        click("Bluetooth")
        assertTrue(shows("Bluetooth permission") && !shows("adb reverse"))
        click("Wi-Fi")
        assertTrue(shows("PC IP address") && !shows("Bluetooth permission"))
        // A screen reader activates a tactile button through its click action.
        compose.onNodeWithContentDescription("USB").performSemanticsAction(SemanticsActions.OnClick).also { frames() }
        assertTrue(shows("adb reverse"))
    }

    /** Error paths: text that is no pairing link; a PC that never answers, then drops (status row); Bluetooth off → error. */
    @Test
    fun badLinkFailedConnectAndBluetoothOffShowTheirMessages() {
        openConnect()
        for (bad in listOf("hello there", "dashdog://pair?tcp=19840")) {
            pasteField.performTextReplacement(bad)
            click("Apply")
            assertTrue(bad, shows("This is not a DashDog pairing code or PC address."))
            assertEquals(TransportState.Disconnected, vm.transportState.value)
        }

        openAdvanced()
        val silent = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")) // accepts TCP, never answers the upgrade
        compose.onNodeWithText("PC IP address").performTextInput("127.0.0.1")
        compose.onNodeWithText("TCP port").performTextReplacement("${silent.localPort}")
        click("Connect")
        assertTrue(shows("Connecting…"))
        silent.close()
        waitUntil { shows("Reconnecting #") && shows("Exception") }

        bondedPc("OFF-PC", enabled = false)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        click("Bluetooth")
        click("Grant Bluetooth permission") // already granted: the launcher answers at once
        compose.onNodeWithText("OFF-PC").performClick()
        waitUntil { shows("Bluetooth is disabled") }
    }
}
