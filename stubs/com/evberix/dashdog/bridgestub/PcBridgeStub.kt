// PC bridge stand-in for tests and local runs. The real DashDog PC bridge program is not available, so
// this small program plays its part, built only from the app's own protocol classes (protocol/*):
//  - WebSocket server ws://<host>:<port>/dashdog/v1 (okhttp MockWebServer): hello → welcome,
//    session_meta and track_geometry; every ping → pong echoing its nonce with the active transport
//    (a ping with requestedTransport "ws_binary" moves telemetry to WS binary); button_command is
//    printed and recorded; shutdown_bridge stops it; preset_push on request (or --preset on connect).
//  - Type-1 telemetry frames from StubTelemetrySource (BinaryFrameCodec): stream-framed (StreamFramer)
//    WS binary messages, or raw datagrams to <phoneHost>:<hello.udpPort> when the hello prefers UDP.
//  - Discovery: a DASHDOG_DISCOVER_V1 probe on UDP <host>:<discoveryPort> is answered with a beacon.
//  - The same stream as Bluetooth RFCOMM would carry it (writeBluetoothStream), for a socket shadow.
// Every address is a setting defaulting to this machine (127.0.0.1); port 0 picks a free port.
package com.evberix.dashdog.bridgestub

import com.evberix.dashdog.protocol.BinaryFrameCodec
import com.evberix.dashdog.protocol.ButtonCommandMessage
import com.evberix.dashdog.protocol.ControlEnvelope
import com.evberix.dashdog.protocol.ControlJsonCodec
import com.evberix.dashdog.protocol.DiscoveryBeacon
import com.evberix.dashdog.protocol.HelloMessage
import com.evberix.dashdog.protocol.PongMessage
import com.evberix.dashdog.protocol.PresetPushMessage
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.protocol.StreamFramer
import com.evberix.dashdog.protocol.WelcomeMessage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString

class PcBridgeStub(
    /** Address the WebSocket server and the discovery responder bind to. */
    val host: String = "127.0.0.1",
    val port: Int = ProtocolConstants.DEFAULT_TCP_PORT,
    /** The phone's UDP telemetry port named in welcome and beacon (datagrams go to the port the hello names). */
    val udpPort: Int = ProtocolConstants.DEFAULT_UDP_PORT,
    val discoveryPort: Int = ProtocolConstants.DISCOVERY_UDP_PORT,
    /** Where UDP telemetry datagrams are sent. */
    val phoneHost: String = "127.0.0.1",
    val sim: String = "ets2",
    val hostName: String = "DashDog Bridge Stub",
    val rateHz: Int = 20,
    /** Preset JSON pushed to every phone right after its welcome. */
    val presetOnConnect: String? = null,
) {
    /** Every button_command received, in order. */
    val buttonCommands = LinkedBlockingQueue<ButtonCommandMessage>()
    /** Counted down when a shutdown_bridge arrives (the stub then stops itself). */
    val shutdownRequested = CountDownLatch(1)
    /** The last hello received. */
    @Volatile var lastHello: HelloMessage? = null
        private set
    /** Ports actually bound by start() (differ from the settings when those are 0). */
    @Volatile var boundPort = 0
        private set
    @Volatile var boundDiscoveryPort = 0
        private set

    private val source = StubTelemetrySource(sim)
    private val controlSeq = AtomicLong(1)
    private val server = MockWebServer()
    private val sessions = CopyOnWriteArrayList<Session>()
    private val udpOut = DatagramSocket()
    private var discoverySocket: DatagramSocket? = null
    private var ticker: ScheduledExecutorService? = null

    /** One connected phone. */
    private inner class Session : WebSocketListener() {
        lateinit var ws: WebSocket
        @Volatile var greeted = false
        /** The phone's UDP port; 0 means telemetry goes over WS binary. */
        @Volatile var udpTarget = 0
        val transport get() = if (udpTarget > 0) "udp" else "ws_binary"

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            sessions += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handleControl(this, text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sessions -= this
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sessions -= this
        }
    }

    fun start(): PcBridgeStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == ProtocolConstants.WS_PATH) MockResponse().withWebSocketUpgrade(Session())
                else MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName(host), port)
        boundPort = server.port
        val discovery = DatagramSocket(InetSocketAddress(host, discoveryPort))
        discoverySocket = discovery
        boundDiscoveryPort = discovery.localPort
        thread(isDaemon = true, name = "bridge-stub-discovery") { answerProbes(discovery) }
        ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "bridge-stub-telemetry").apply { isDaemon = true } }
            .apply { scheduleAtFixedRate(::streamTelemetry, 0, 1000L / rateHz, TimeUnit.MILLISECONDS) }
        println("bridge stub: ws://$host:$boundPort${ProtocolConstants.WS_PATH}, discovery udp $host:$boundDiscoveryPort, sim $sim")
        return this
    }

    fun stop() {
        ticker?.shutdownNow()
        sessions.forEach { it.ws.close(1001, "bridge stopped") }
        sessions.clear()
        runCatching { server.shutdown() }
        discoverySocket?.close()
        udpOut.close()
    }

    /** Sends preset_push with [json] as presetJson to every connected phone; returns how many got it. */
    fun pushPreset(json: String): Int {
        val message = presetPushJson(json)
        return sessions.count { it.greeted && it.ws.send(message) }
    }

    /**
     * Writes what the bridge sends over Bluetooth RFCOMM: welcome, session_meta and track_geometry as
     * type-2 frames, then [frames] telemetry frames [rateHz] apart, all stream-framed.
     */
    fun writeBluetoothStream(out: OutputStream, frames: Int = 20) {
        for (json in greeting("bt_rfcomm")) {
            val frame = BinaryFrameCodec.encodeControlFrame(
                ProtocolConstants.MSG_JSON_CONTROL, controlSeq.get(), source.elapsedMs(), json.toByteArray(Charsets.UTF_8),
            )
            out.write(StreamFramer.wrap(frame))
        }
        val startMs = source.elapsedMs()
        repeat(frames) { i ->
            out.write(StreamFramer.wrap(BinaryFrameCodec.encodeTelemetryFrame(source.next(startMs + i * 1000L / rateHz))))
        }
        out.flush()
    }

    fun bluetoothStream(frames: Int = 20): ByteArray = ByteArrayOutputStream().also { writeBluetoothStream(it, frames) }.toByteArray()

    private fun handleControl(session: Session, text: String) {
        when (val env = ControlJsonCodec.decodeIncoming(text)) {
            is ControlEnvelope.Ping -> {
                if (env.message.requestedTransport == "ws_binary") session.udpTarget = 0
                val now = System.currentTimeMillis()
                session.ws.send(ControlJsonCodec.encode(PongMessage(
                    seq = controlSeq.getAndIncrement(), tsMs = now, nonce = env.message.nonce,
                    serverTsMs = now, activeTransport = session.transport,
                )))
            }
            is ControlEnvelope.Unknown -> when (env.type) {
                "hello" -> {
                    val hello = runCatching { ControlJsonCodec.json.decodeFromString<HelloMessage>(text) }.getOrNull()
                    lastHello = hello
                    session.udpTarget = if (hello?.preferUdp == true) hello.udpPort else 0
                    greeting(session.transport).forEach(session.ws::send)
                    presetOnConnect?.let { session.ws.send(presetPushJson(it)) }
                    session.greeted = true
                }
                "button_command" -> {
                    val command = ControlJsonCodec.json.decodeFromString<ButtonCommandMessage>(text)
                    println("button_command ${command.actionId} state=${command.state} pulseMs=${command.pulseMs} value=${command.value}")
                    buttonCommands += command
                }
                "shutdown_bridge" -> {
                    println("shutdown_bridge: stopping")
                    shutdownRequested.countDown()
                    thread { stop() }
                }
            }
            else -> Unit
        }
    }

    /** welcome, session_meta and track_geometry for a phone on [transport]. */
    private fun greeting(transport: String): List<String> = listOf(
        ControlJsonCodec.encode(WelcomeMessage(
            seq = controlSeq.getAndIncrement(), tsMs = System.currentTimeMillis(), hostName = hostName,
            activeTransport = transport, udpPort = udpPort, maxRateHz = rateHz, sessionActive = true,
        )),
        ControlJsonCodec.encode(source.sessionMeta(controlSeq.getAndIncrement())),
        ControlJsonCodec.encode(source.trackGeometry(controlSeq.getAndIncrement())),
    )

    private fun presetPushJson(json: String): String = ControlJsonCodec.encode(
        PresetPushMessage(seq = controlSeq.getAndIncrement(), tsMs = System.currentTimeMillis(), presetJson = json),
    )

    private fun streamTelemetry() {
        // An exception would cancel the schedule, so a failed send only skips this tick.
        runCatching {
            val frame = BinaryFrameCodec.encodeTelemetryFrame(source.next())
            for (session in sessions.filter { it.greeted }) {
                val udp = session.udpTarget
                if (udp > 0) udpOut.send(DatagramPacket(frame, frame.size, InetAddress.getByName(phoneHost), udp))
                else session.ws.send(StreamFramer.wrap(frame).toByteString())
            }
        }
    }

    private fun answerProbes(socket: DatagramSocket) {
        val buffer = ByteArray(512)
        while (!socket.isClosed) {
            val probe = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(probe) }.onFailure { return }
            if (String(probe.data, 0, probe.length, Charsets.US_ASCII).trim() != ProtocolConstants.DISCOVERY_PROBE_PAYLOAD) continue
            val beacon = ControlJsonCodec.encode(DiscoveryBeacon(
                protocol = "dashdog", version = 1, hostName = hostName, tcpPort = boundPort,
                udpPort = udpPort, activeSim = sim, sessionActive = true,
            )).toByteArray(Charsets.UTF_8)
            runCatching { socket.send(DatagramPacket(beacon, beacon.size, probe.socketAddress)) }
        }
    }
}

/** Args: --host, --port, --udp-port, --discovery-port, --phone-host, --sim, --preset FILE. Runs until shutdown_bridge. */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val stub = PcBridgeStub(
        host = opts["--host"] ?: "127.0.0.1",
        port = opts["--port"]?.toInt() ?: ProtocolConstants.DEFAULT_TCP_PORT,
        udpPort = opts["--udp-port"]?.toInt() ?: ProtocolConstants.DEFAULT_UDP_PORT,
        discoveryPort = opts["--discovery-port"]?.toInt() ?: ProtocolConstants.DISCOVERY_UDP_PORT,
        phoneHost = opts["--phone-host"] ?: "127.0.0.1",
        sim = opts["--sim"] ?: "ets2",
        presetOnConnect = opts["--preset"]?.let { File(it).readText(Charsets.UTF_8) },
    ).start()
    stub.shutdownRequested.await()
    exitProcess(0)
}
