/*
 * Drives the transports, LAN discovery and demo simulator that DashDogApplication holds, under
 * Robolectric, and checks what reaches the shared telemetry store and the transport state flows.
 * Each test sets up the far side itself: a PcBridgeStub, a MockWebServer websocket listener, raw
 * UDP datagrams, or the shadow RFCOMM socket of a bonded device. Results arrive on other threads,
 * so every check polls through eventually, which keeps calling a nullable getter until it returns
 * non-null. Everything a test opens is registered in cleanup, and tearDown runs those closers only
 * after the LAN transport is disconnected and the app scope cancelled.
 */
package com.evberix.dashdog.transport

import android.Manifest
import android.bluetooth.BluetoothSocket
import androidx.test.core.app.ApplicationProvider
import com.evberix.dashdog.DashDogApplication
import com.evberix.dashdog.bridgestub.PcBridgeStub
import com.evberix.dashdog.protocol.BinaryFrameCodec
import com.evberix.dashdog.protocol.ButtonCommandMessage
import com.evberix.dashdog.protocol.ControlEnvelope
import com.evberix.dashdog.protocol.ControlJsonCodec
import com.evberix.dashdog.protocol.ErrorMessage
import com.evberix.dashdog.protocol.HelloMessage
import com.evberix.dashdog.protocol.PongMessage
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.protocol.StreamFrameReader
import com.evberix.dashdog.protocol.StreamFramer
import com.evberix.dashdog.protocol.TelemetryFrameData
import com.evberix.dashdog.protocol.WelcomeMessage
import com.evberix.dashdog.telemetry.DemoProfile
import com.evberix.dashdog.telemetry.TelemetrySnapshot
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The transports and the demo simulator as DashDogApplication builds them, against the PC-bridge stand-in. */
@RunWith(RobolectricTestRunner::class)
class TransportTest {
    /**
     * The application object is shared state: its transports, store and scopes live on across the
     * steps of one test, which is why tearDown resets them.
     */
    private val app = ApplicationProvider.getApplicationContext<DashDogApplication>()
    /**
     * Closers added while a test runs, such as stub stop, server shutdown and socket close;
     * tearDown invokes them in the order they were added.
     */
    private val cleanup = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        // The LAN transport is disconnected and the app scope cancelled before the closers stop
        // the servers and sockets that the transport was talking to.
        app.lanTransport.disconnect()
        app.appScope.cancel()
        cleanup.forEach { it() }
    }

    /**
     * Calls get up to 100 times with a 100 ms sleep between tries, so about 10 seconds in all. The
     * return inside the repeat lambda is non-local and leaves eventually with the first non-null
     * value. After 100 nulls it throws AssertionError, so a condition that never holds fails the
     * test instead of hanging it.
     */
    private fun <T : Any> eventually(get: () -> T?): T {
        repeat(100) { get()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    /**
     * Each try reads the latest telemetry into a new TelemetrySnapshot and returns it only when
     * cond holds, so no earlier read can satisfy a later check.
     */
    private fun snapshotWhere(cond: (TelemetrySnapshot) -> Boolean) =
        eventually { TelemetrySnapshot().also { app.telemetryStore.readLatestInto(it) }.takeIf(cond) }

    /**
     * The requested ports are handed to PcBridgeStub as they are; with 0 the tests read the port
     * actually bound back from boundPort.
     */
    private fun stub(port: Int = 0, discoveryPort: Int = 0) = PcBridgeStub(port = port, discoveryPort = discoveryPort).start().also { cleanup += it::stop }

    /**
     * Builds one encoded telemetry frame with the given sequence and group mask; fill sets only
     * the fields a check needs, for example frame(100, core) { speedKmh = 100f }.
     */
    private fun frame(seq: Long, mask: Int, fill: TelemetryFrameData.() -> Unit) =
        BinaryFrameCodec.encodeTelemetryFrame(TelemetryFrameData().apply { sequence = seq; groupMask = mask; fill() })

    /** Job 13 (with 6, 7, 8 at the transport): connect, telemetry, preset push, button, shutdown; then reconnect. */
    @Test
    fun lanTransportTalksToTheStandInAndReconnects() = runBlocking<Unit> {
        // A fixed port (SO_REUSEADDR on) so the second stand-in can take it while the first one's sockets linger.
        val bridge = stub(port = ServerSocket(0).use { it.localPort })
        val lan = app.lanTransport
        lan.connect(TransportEndpoint.Lan("127.0.0.1", bridge.boundPort, udpPort = 0))
        // Requiring rttMs > 0 delays the checks until the transport has reported a round-trip
        // time, not merely entered Connected.
        val connected = eventually { (lan.state.value as? TransportState.Connected)?.takeIf { it.rttMs > 0 } }
        // The host name is the stub's own, and "udp" is the transport that the Connected state
        // reports as active.
        assertEquals("DashDog Bridge Stub" to "udp", connected.hostName to connected.activeTransport)
        // A positive speed shows that telemetry from the stub has been decoded into the store.
        val s = snapshotWhere { it.speedKmh > 0f }
        assertTrue(s.rpm > 0f && s.gear >= 1 && s.hasFlag(ProtocolConstants.FLAG_ENGINE_RUNNING))
        assertEquals("ets2", app.telemetryStore.sessionMeta.value.sim)
        assertNotNull(app.telemetryStore.trackGeometry.value)

        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // subscribed to incomingPresets before pushPreset runs. With the default start,
        // runBlocking's single thread would start it only at the next suspension point, which
        // could be after the push.
        val preset = async(start = CoroutineStart.UNDISPATCHED) { lan.incomingPresets.first() }
        // The stub is expected to report one delivery for the preset pushed to this transport.
        assertEquals(1, bridge.pushPreset("""{"id":"pushed"}"""))
        assertEquals("""{"id":"pushed"}""", withTimeout(5_000) { preset.await() })
        lan.sendButtonCommand(ButtonCommandMessage(actionId = "horn", state = "press"))
        // buttonCommands is polled for up to 5 seconds; a timeout gives null and makes the pair
        // comparison fail.
        assertEquals("horn" to "press", bridge.buttonCommands.poll(5, SECONDS)?.let { it.actionId to it.state })
        lan.sendShutdownBridge()
        // shutdownRequested.await returns false if no shutdown request arrives within 5 seconds.
        assertTrue(bridge.shutdownRequested.await(5, SECONDS))

        // The bridge is gone: the transport retries until a bridge listens on the port again.
        eventually { lan.state.value as? TransportState.Reconnecting }
        // The second stub binds the same port and is registered in cleanup like the first.
        stub(port = bridge.boundPort)
        // Reaching Connected again with the stub's host name shows that the retry loop found the
        // new listener.
        assertEquals("DashDog Bridge Stub", eventually { lan.state.value as? TransportState.Connected }.hostName)
    }

    /** UDP takes only newer sequences; silent UDP falls back to WS binary; a non-recoverable error ends in Error. */
    @Test
    fun udpOrderingFallbackToWsBinaryAndFatalError() {
        // These three vars are written on MockWebServer's thread and read on the test thread.
        // bridge is the server side of the websocket once the hello has arrived, hello is the
        // client's hello, whose udpPort is where the datagrams go, and mode is the transport the
        // client last asked for.
        var bridge: WebSocket? = null
        var hello: HelloMessage? = null
        var mode = "udp"
        // A bridge that sends no telemetry of its own: the test sends it.
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        cleanup += server::shutdown
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Any text that does not decode as a Ping is treated as the client's hello.
                val ping = (ControlJsonCodec.decodeIncoming(text) as? ControlEnvelope.Ping)?.message
                if (ping == null) {
                    hello = ControlJsonCodec.json.decodeFromString<HelloMessage>(text)
                    bridge = webSocket
                    // sessionActive = true lets the transport reach Connected without any
                    // telemetry from this listener.
                    webSocket.send(ControlJsonCodec.encode(WelcomeMessage(hostName = "Fake", sessionActive = true)))
                } else {
                    // An echoed requestedTransport is how the pong confirms a switch; a ping
                    // without one keeps the current mode.
                    mode = ping.requestedTransport ?: mode
                    webSocket.send(ControlJsonCodec.encode(PongMessage(nonce = ping.nonce, activeTransport = mode)))
                }
            }

            // Completes the close handshake; the trailing .let {} turns the expression-bodied
            // override into one that returns Unit.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(code, null).let {}
        }))
        val lan = app.lanTransport
        lan.connect(TransportEndpoint.Lan("127.0.0.1", server.port, udpPort = 0))
        eventually { lan.state.value as? TransportState.Connected }

        // A plain UDP socket; the frames below go to the port that the client advertised in its
        // hello.
        val udp = DatagramSocket().also { cleanup += it::close }
        val core = ProtocolConstants.GROUP_CORE_DRIVETRAIN
        val fluids = ProtocolConstants.GROUP_TEMPS_FLUIDS
        // Sequence trace: 100 (core, speed 100) is applied; 99 is older and dropped; 100 again is
        // a repeat and dropped; 101 (core, speed 101) is applied. Neither fluids frame is applied,
        // so fuelLiters stays 0.
        listOf(
            frame(100, core) { speedKmh = 100f },
            frame(99, fluids) { fuelLiters = 99f }, // older: dropped
            frame(100, fluids) { fuelLiters = 50f }, // repeated: dropped
            frame(101, core) { speedKmh = 101f },
        ).forEach { udp.send(DatagramPacket(it, it.size, InetAddress.getByName("127.0.0.1"), hello!!.udpPort)) }
        // The wait ends on the frame with sequence 101, and fuelLiters of 0 then shows that
        // neither fluids frame was applied.
        assertEquals(0f, snapshotWhere { it.speedKmh == 101f }.fuelLiters)

        // No more datagrams are sent, so the transport is expected to ask for ws_binary in a ping;
        // the listener echoes that back in the pong.
        eventually { (lan.state.value as? TransportState.Connected)?.takeIf { it.activeTransport == "ws_binary" } }
        // Binary telemetry on the websocket is wrapped with StreamFramer, the same framing that
        // the Bluetooth stream uses.
        bridge!!.send(StreamFramer.wrap(frame(102, core) { speedKmh = 102f }).toByteString())
        // A speed of 102 shows that the websocket binary path decodes into the store.
        snapshotWhere { it.speedKmh == 102f }

        // A recoverable error comes first and must not end the session. The non-recoverable one
        // after it must, with the state text formed as "code: message".
        bridge!!.send(ControlJsonCodec.encode(ErrorMessage(code = "BUSY", message = "later", recoverable = true)))
        bridge!!.send(ControlJsonCodec.encode(ErrorMessage(code = "SIM_LOST", message = "gone", recoverable = false)))
        assertEquals(TransportState.Error("SIM_LOST: gone"), eventually { lan.state.value as? TransportState.Error })
    }

    /** Job 12: the discovery listener probes the discovery port and lists the stand-in's beacon. */
    @Test
    fun discoveryListsTheStandIn() {
        // The stub answers on the fixed DISCOVERY_UDP_PORT because that is the port the listener
        // probes.
        val bridge = stub(discoveryPort = ProtocolConstants.DISCOVERY_UDP_PORT)
        app.lanDiscovery.start()
        // singleOrNull is null for zero hosts or for more than one, so the poll waits until
        // exactly one is listed.
        val host = eventually { app.lanDiscovery.hosts.value.singleOrNull() }
        // Discovery is stopped before the asserts, so a failing assert does not leave the listener
        // running.
        app.lanDiscovery.stop()
        assertEquals(
            listOf("DashDog Bridge Stub", "127.0.0.1", bridge.boundPort, "ets2"),
            listOf(host.hostName, host.ipAddress, host.tcpPort, host.activeSim),
        )
    }

    /** Job 15: a bonded device's RFCOMM socket carries the bridge's framed stream; commands go back framed; EOF is an error. */
    @Test
    fun bluetoothDecodesTheStandInStreamFromTheShadowSocket() {
        // BLUETOOTH_CONNECT is granted on the shadow application so the adapter and device calls
        // below are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothRfcommTransport.getBluetoothAdapter(app)!!
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:AA:BB:CC").also { shadowOf(it).setName("Bridge PC") }
        shadowOf(adapter).setBondedDevices(setOf(device))
        // getBondedDevices is expected to map each bonded device to its name and address.
        assertEquals(listOf(BondedBluetoothDevice("Bridge PC", "00:11:22:AA:BB:CC")), BluetoothRfcommTransport.getBondedDevices(app))

        val bt = app.bluetoothTransport
        bt.connect(TransportEndpoint.Bluetooth(device.address, "Bridge PC"))
        // The private socket field is read by reflection: it becomes non-null once connect has
        // opened a socket, and the last step below waits for it to return to null when the link
        // ends.
        val socketField = BluetoothRfcommTransport::class.java.getDeclaredField("socket").apply { isAccessible = true }
        // The shadow socket exposes inputStreamFeeder, whose bytes the transport reads, and
        // outputStreamSink, where the transport's writes arrive.
        val socket = shadowOf(eventually { socketField.get(bt) as BluetoothSocket? })
        val bridge = PcBridgeStub().also { cleanup += it::stop }
        // Twenty frames of the stub's framed stream are written for the transport to read as if
        // they came from the device.
        socket.inputStreamFeeder.write(bridge.bluetoothStream(frames = 20))
        val connected = eventually { bt.state.value as? TransportState.Connected }
        // "bt_rfcomm" is the transport that the Connected state reports as active on this link.
        assertEquals("DashDog Bridge Stub" to "bt_rfcomm", connected.hostName to connected.activeTransport)
        val s = snapshotWhere { it.speedKmh > 0f }
        assertTrue(s.rpm > 0f && s.gear >= 1 && s.hasFlag(ProtocolConstants.FLAG_ENGINE_RUNNING))
        assertEquals("ets2", app.telemetryStore.sessionMeta.value.sim)

        bt.sendButtonCommand(ButtonCommandMessage(actionId = "horn"))
        val sent = mutableListOf<String>()
        val reader = StreamFrameReader()
        val sink = socket.outputStreamSink
        // Each try reads whatever the sink holds; read can return -1, and coerceAtLeast(0) then
        // makes the copied chunk empty. StreamFrameReader keeps partial frames between pushes and
        // calls the block once per complete frame. Each frame is decoded as a binary frame only to
        // locate its JSON payload, and every control message the app sends decodes as Unknown on
        // the incoming side, so its type is collected. The poll ends once a button_command has
        // been seen.
        eventually {
            val chunk = ByteArray(sink.available())
            reader.push(chunk.copyOf(sink.read(chunk, 0, chunk.size).coerceAtLeast(0))) { f ->
                val d = TelemetryFrameData().also { BinaryFrameCodec.decodeInto(f.buffer, f.offset, f.length, it) }
                val env = ControlJsonCodec.decodeIncoming(String(f.buffer, d.jsonPayloadOffset, d.jsonPayloadLength))
                (env as? ControlEnvelope.Unknown)?.let { sent += it.type }
            }
            sent.takeIf { "button_command" in it }
        }
        // Exactly the hello and then the button command were written, and nothing else.
        assertEquals(listOf("hello", "button_command"), sent)

        // Closing the feeder gives the transport end of stream, which is expected to end in this
        // Error.
        socket.inputStreamFeeder.close()
        assertEquals(TransportState.Error("Bluetooth stream closed"), eventually { bt.state.value as? TransportState.Error })

        // The device goes away without closing the link: the read throws, and that too ends in Error.
        bt.connect(TransportEndpoint.Bluetooth(device.address, "Bridge PC"))
        val dropped = shadowOf(eventually { socketField.get(bt) as BluetoothSocket? })
        // The single frame is written from a thread that has already ended when join returns; the
        // next read on that link then throws, and that too is expected to give the same Error
        // text.
        thread { dropped.inputStreamFeeder.write(bridge.bluetoothStream(frames = 1)) }.join()
        assertEquals(TransportState.Error("Bluetooth stream closed"), eventually { bt.state.value as? TransportState.Error })

        // A non-recoverable error from the host ends the link and stays visible as Error.
        bt.connect(TransportEndpoint.Bluetooth(device.address, "Bridge PC"))
        val error = ControlJsonCodec.encode(ErrorMessage(code = "SIM_LOST", message = "gone", recoverable = false)).toByteArray()
        // The error message is sent as a control frame wrapped with StreamFramer, in the same
        // framing as the telemetry.
        shadowOf(eventually { socketField.get(bt) as BluetoothSocket? }).inputStreamFeeder
            .write(StreamFramer.wrap(BinaryFrameCodec.encodeControlFrame(2, 1L, 0L, error)))
        // Waits until the socket field is null again, meaning the link has been torn down; the
        // block returns the current state only to give eventually a non-null value.
        eventually { bt.state.value.takeIf { socketField.get(bt) == null } } // the link has ended
        // The short pause gives any later state change from the teardown time to appear, so the
        // assert below checks that Error is kept rather than replaced.
        Thread.sleep(300)
        assertEquals(TransportState.Error("SIM_LOST: gone"), bt.state.value)
    }

    /** The demo simulator feeds the store (job 3 at the store): GT3 session and track, actions change the frames, truck clears the track. */
    @Test
    fun demoSimulatorFeedsTheStore() {
        val demo = app.demoSimulator
        // start sets the session meta and track geometry before it returns; both are checked at
        // once, without polling.
        demo.start(DemoProfile.GT3)
        assertEquals("demo_ac", app.telemetryStore.sessionMeta.value.sim)
        assertNotNull(app.telemetryStore.trackGeometry.value)
        // Frames at racing speed, in gears 2 to 6 and on lap 1 or later, show that the GT3 profile
        // is running.
        snapshotWhere { it.speedKmh >= 78f && it.gear in 2..6 && it.lap >= 1 }
        demo.handleAction("pit_limiter_toggle")
        // The limiter action is expected to pin the speed at exactly 60 km/h and set
        // FLAG_PIT_LIMITER.
        snapshotWhere { it.speedKmh == 60f && it.hasFlag(ProtocolConstants.FLAG_PIT_LIMITER) }
        // Starting TRUCK while GT3 runs switches profiles, and the track geometry is cleared
        // before start returns.
        demo.start(DemoProfile.TRUCK)
        assertNull(app.telemetryStore.trackGeometry.value)
        // A 12-gear gearbox with cruise active shows that truck frames have taken over.
        snapshotWhere { it.gearCount == 12 && it.hasFlag(ProtocolConstants.FLAG_CRUISE_ACTIVE) }
        demo.stop()
    }
}
