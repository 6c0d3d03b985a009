/*
 * Streams telemetry from a host bridge over a WebSocket control channel, optionally paired with a
 * UDP data channel, and publishes link status through a StateFlow. connect starts a retry loop on
 * the IO dispatcher. Each pass binds a UDP listener when asked, opens the WebSocket, and waits up
 * to five seconds for a Welcome. It then holds until the socket reference is cleared, and finally
 * backs off before retrying. The WebSocket listener sends Hello on open, routes JSON text to
 * handleControlMessage, and reassembles binary frames. Binary frames and UDP datagrams share
 * lastTelemetrySeq, so the store gets a frame only if its sequence moves forward. After Welcome, a
 * watchdog pings every two seconds and can ask the host to move telemetry from UDP to WebSocket
 * binary.
 */
package com.evberix.dashdog.transport

import android.os.Build
import android.util.Log

import com.evberix.dashdog.protocol.BinaryFrameCodec
import com.evberix.dashdog.protocol.ButtonCommandMessage
import com.evberix.dashdog.protocol.ControlEnvelope
import com.evberix.dashdog.protocol.ControlJsonCodec
import com.evberix.dashdog.protocol.HelloMessage
import com.evberix.dashdog.protocol.PingMessage
import com.evberix.dashdog.protocol.PongMessage
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.protocol.ShutdownBridgeMessage
import com.evberix.dashdog.protocol.StreamFrameReader
import com.evberix.dashdog.protocol.TelemetryFrameData
import com.evberix.dashdog.telemetry.TelemetryStore

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

class LanTelemetryTransport(
    private val store: TelemetryStore,
    private val scope: CoroutineScope,
    private val appVersion: String = "1.0.0",
) : TelemetryTransport {

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)

    /**
     * With no subscriber, tryEmit drops the preset. With slow subscribers, at most four presets
     * are buffered, and later ones are dropped because tryEmit returns false.
     */
    private val _incomingPresets = MutableSharedFlow<String>(extraBufferCapacity = 4)

    override val state: StateFlow<TransportState> = _state.asStateFlow()

    val incomingPresets: SharedFlow<String> = _incomingPresets.asSharedFlow()

    /**
     * A read timeout of 0 disables it, so a quiet but open socket is not failed. The 15 s OkHttp
     * ping interval is what detects a dead peer and fails the socket.
     */
    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    /**
     * A null value means no live link. The connect loop and the watchdog both exit their waits
     * once this becomes null.
     */
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var udpSocket: DatagramSocket? = null
    @Volatile private var connectionJob: Job? = null
    @Volatile private var udpJob: Job? = null
    @Volatile private var watchdogJob: Job? = null
    /**
     * Cleared by disconnect before anything is torn down, so loops and WebSocket callbacks stop
     * retrying and stop publishing Reconnecting.
     */
    private val shouldStayConnected = AtomicBoolean(false)

    /**
     * One counter for every outgoing control message: Hello, commands, shutdown, pings and pongs.
     */
    private val controlSeq = AtomicLong(1L)
    private val pingNonce = AtomicLong(1L)

    @Volatile private var activeEndpoint: TransportEndpoint? = null
    @Volatile private var currentTransportMode: String = "udp"
    @Volatile private var currentHostName: String = ""
    @Volatile private var currentRttMs: Int = 0
    @Volatile private var lastPingSentMs: Long = 0L
    /**
     * Only the most recent ping is tracked. If a fallback ping and a regular ping go out in the
     * same tick, only the regular ping's Pong yields an RTT.
     */
    @Volatile private var lastPingSentNonce: Long = 0L

    @Volatile private var handshakeCompleted: Boolean = false
    @Volatile private var lastFailureReason: String? = null
    @Volatile private var reconnectAttempt: Int = 0
    @Volatile private var sessionActiveOnHost: Boolean = false
    /**
     * Written on Welcome and never read here.
     */
    @Volatile private var welcomeReceivedMs: Long = 0L

    @Volatile private var lastUdpRxMs: Long = 0L
    /**
     * Reset only when a new WebSocket opens, so each connection asks for UDP fallback at most
     * once.
     */
    @Volatile private var fallbackRequested: Boolean = false

    /**
     * A value of -1 means no frame has been committed yet, and both sequence checks then accept
     * any frame.
     */
    @Volatile private var lastTelemetrySeq: Long = -1L

    /**
     * Each decode target is reused for every frame. The WebSocket one is touched only from OkHttp
     * callbacks, the UDP one only from the UDP job.
     */
    private val wsStreamReader = StreamFrameReader()
    private val wsFrameData = TelemetryFrameData()
    private val udpFrameData = TelemetryFrameData()

    override fun connect(endpoint: TransportEndpoint) {
        require(endpoint is TransportEndpoint.Lan || endpoint is TransportEndpoint.UsbAdb) {
            "LanTelemetryTransport supports Lan or UsbAdb endpoints only"
        }

        // Tears down any previous session first, so two loops never run at once.
        disconnect()

        activeEndpoint = endpoint
        shouldStayConnected.set(true)
        _state.value = TransportState.Connecting(endpoint)

        connectionJob = scope.launch(Dispatchers.IO) {
            reconnectAttempt = 0
            var attempt = 0

            while (isActive && shouldStayConnected.get()) {
                // Welcome resets reconnectAttempt to 0, so attempt counts consecutive failed
                // passes and drives the backoff.
                reconnectAttempt += 1
                attempt = reconnectAttempt
                lastFailureReason = null
                handshakeCompleted = false
                sessionActiveOnHost = false

                // The Bluetooth branches cannot be reached after the require above, but they keep
                // the when expressions exhaustive.
                val host = when (endpoint) {
                    is TransportEndpoint.Lan -> endpoint.host
                    is TransportEndpoint.UsbAdb -> endpoint.host
                    is TransportEndpoint.Bluetooth -> ""
                }
                val tcpPort = when (endpoint) {
                    is TransportEndpoint.Lan -> endpoint.tcpPort
                    is TransportEndpoint.UsbAdb -> endpoint.tcpPort
                    is TransportEndpoint.Bluetooth -> ProtocolConstants.DEFAULT_TCP_PORT
                }
                val preferUdp = when (endpoint) {
                    is TransportEndpoint.Lan -> endpoint.preferUdp
                    is TransportEndpoint.UsbAdb -> false
                    is TransportEndpoint.Bluetooth -> false
                }

                val udpPort = if (endpoint is TransportEndpoint.Lan) endpoint.udpPort else ProtocolConstants.DEFAULT_UDP_PORT
                // A value of 0 means UDP was not requested or no socket could be bound.
                val boundUdpPort = if (preferUdp) startUdpListener(udpPort) else 0

                // Open WS; drop it if no Welcome arrives in time, otherwise hold it until the link goes away.
                val connectStartedMs = System.currentTimeMillis()
                openWebSocket(
                    endpoint = endpoint,
                    host = host,
                    tcpPort = tcpPort,
                    preferUdp = preferUdp && boundUdpPort > 0,
                    boundUdpPort = boundUdpPort,
                )

                val connectDeadlineMs = connectStartedMs + 5_000L
                // onFailure and onClosed null the socket, which ends this wait. Otherwise it polls
                // every 250 ms, and the deadline only applies before Welcome.
                while (isActive && shouldStayConnected.get() && webSocket != null) {
                    if (!handshakeCompleted && System.currentTimeMillis() >= connectDeadlineMs) {
                        lastFailureReason = "Handshake timeout (no Welcome)"
                        webSocket?.cancel()
                        webSocket = null
                        break
                    }
                    delay(250)
                }

                // UDP and watchdog are stopped before backoff, so the next pass can rebind the
                // port.
                stopUdpListener()
                stopWatchdog()

                if (!shouldStayConnected.get()) break

                // Backoff grows with consecutive failures: attempt 1 gives 400 ms, 2 gives 1000, 3
                // gives 2000 and 4 gives 4000. From attempt 5 on, 1000 shl 3 = 8000 is capped to
                // 6000.
                val backoff = when {
                    attempt == 1 -> 400L
                    else -> (1_000L shl (attempt - 2).coerceAtMost(3)).coerceAtMost(6_000L)
                }
                _state.value = TransportState.Reconnecting(
                    endpoint = endpoint,
                    attempt = attempt,
                    reason = lastFailureReason ?: "Link lost",
                )
                delay(backoff)
            }
        }
    }

    override fun disconnect() {
        shouldStayConnected.set(false)
        // If disconnect runs on this same loop, for example from a fatal Error, the cancel takes
        // effect at the next suspension point.
        connectionJob?.cancel()
        connectionJob = null
        stopWatchdog()
        stopUdpListener()
        webSocket?.close(1000, "User disconnect")
        webSocket = null
        // Clears partial data, so a fragment from the old link is never joined with bytes from a
        // new one.
        wsStreamReader.clear()
        lastTelemetrySeq = -1L
        _state.value = TransportState.Disconnected
    }

    override fun sendButtonCommand(command: ButtonCommandMessage) {
        val ws = webSocket ?: return
        // The caller's seq and timestamp are replaced with this transport's counter and the
        // current time. With no socket, the command is dropped silently.
        val seqCommand = command.copy(
            seq = controlSeq.getAndIncrement(),
            tsMs = System.currentTimeMillis(),
        )
        ws.send(ControlJsonCodec.json.encodeToString(seqCommand))
    }

    override fun sendShutdownBridge() {
        val ws = webSocket ?: return
        ws.send(
            ControlJsonCodec.json.encodeToString(
                ShutdownBridgeMessage(
                    seq = controlSeq.getAndIncrement(),
                    tsMs = System.currentTimeMillis(),
                ),
            ),
        )
    }

    private fun openWebSocket(
        endpoint: TransportEndpoint,
        host: String,
        tcpPort: Int,
        preferUdp: Boolean,
        boundUdpPort: Int,
    ) {
        val request = Request.Builder().url("ws://$host:$tcpPort/dashdog/v1").build()
        // Per-connection state is reset before the socket exists, so callbacks from the new socket
        // start from a clean slate.
        fallbackRequested = false
        lastTelemetrySeq = -1L
        wsStreamReader.clear()
        webSocket = okHttp.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    val now = System.currentTimeMillis()
                    val hello = HelloMessage(
                        seq = controlSeq.getAndIncrement(),
                        tsMs = now,
                        clientName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                        appVersion = appVersion,
                        transport = if (endpoint is TransportEndpoint.UsbAdb) "usb_adb" else "wifi",
                        preferUdp = preferUdp,
                        udpPort = if (preferUdp) boundUdpPort else ProtocolConstants.DEFAULT_UDP_PORT,
                        requestedGroups = ProtocolConstants.ALL_GROUPS,
                    )
                    ws.send(ControlJsonCodec.json.encodeToString(hello))
                }

                override fun onMessage(ws: WebSocket, text: String) {
                    handleControlMessage(endpoint, preferUdp, text)
                }

                override fun onMessage(ws: WebSocket, bytes: ByteString) {
                    // Reassemble binary frames from the stream and commit telemetry frames in order.
                    val arr = bytes.toByteArray()
                    wsStreamReader.feed(arr, 0, arr.size)
                    // pollNextFrame is called until it reports no complete frame, so one WebSocket
                    // message can yield several frames or none.
                    while (wsStreamReader.pollNextFrame { buf, off, len ->
                            wsFrameData.reset()
                            val res = BinaryFrameCodec.decodeInto(buf, off, len, wsFrameData)
                            if (res == BinaryFrameCodec.DecodeStatus.OK && wsFrameData.msgType == ProtocolConstants.MSG_TELEMETRY) {
                                // An equal sequence is accepted here, unlike the UDP path, so a
                                // frame repeating the last committed sequence is committed again.
                                if (isNewerOrEqualSequence(wsFrameData.sequence, lastTelemetrySeq)) {
                                    lastTelemetrySeq = wsFrameData.sequence
                                    store.commitFrame(wsFrameData)
                                }
                            }
                        }
                    ) {
                        // drained
                    }
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    Log.w("DashDog", "WS onFailure (${response?.code}): ${t.javaClass.simpleName}: ${t.message}", t)
                    // The field is cleared only if it still holds this socket, so a late failure
                    // from an old socket cannot drop a newer one.
                    if (webSocket == ws) webSocket = null
                    if (!shouldStayConnected.get()) return
                    val reason = buildString {
                        append(t.javaClass.simpleName)
                        if (!t.message.isNullOrBlank()) {
                            append(": ")
                            append(t.message)
                        }
                        if (response != null) {
                            append(" [HTTP ")
                            append(response.code)
                            append("]")
                        }
                    }
                    lastFailureReason = reason
                    // Published right away, ahead of the loop's own Reconnecting, so the UI shows
                    // the concrete failure text.
                    _state.value = TransportState.Reconnecting(
                        endpoint = endpoint,
                        attempt = reconnectAttempt.coerceAtLeast(1),
                        reason = reason,
                    )
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    if (webSocket == ws) webSocket = null
                }
            },
        )
    }

    private fun handleControlMessage(endpoint: TransportEndpoint, preferUdp: Boolean, text: String) {
        when (val env = ControlJsonCodec.decodeIncoming(text)) {
            is ControlEnvelope.Welcome -> {
                val w = env.message
                // Setting this stops the five-second handshake deadline in the connect loop.
                handshakeCompleted = true
                // The next failure after a good handshake starts again at the 400 ms backoff.
                reconnectAttempt = 0
                lastFailureReason = null
                sessionActiveOnHost = w.sessionActive
                currentHostName = w.hostName.ifBlank { endpoint.label }
                currentTransportMode = w.activeTransport
                val now = System.currentTimeMillis()
                welcomeReceivedMs = now
                // Starts the UDP silence timer now, giving UDP 800 ms before the watchdog
                // considers fallback.
                lastUdpRxMs = now
                _state.value = TransportState.Connected(
                    endpoint = endpoint,
                    activeTransport = currentTransportMode,
                    hostName = currentHostName,
                    rttMs = currentRttMs,
                )
                startWatchdog(endpoint = endpoint, preferUdp = preferUdp)
            }
            is ControlEnvelope.SessionMeta -> {
                // A blank value or "none", in any case or padding, means no session. For example "
                // None " becomes "none" and is inactive.
                val sim = env.message.sim.trim().lowercase()
                val wasSessionActive = sessionActiveOnHost
                sessionActiveOnHost = sim.isNotBlank() && sim != "none"
                if (sessionActiveOnHost && !wasSessionActive) {
                    // Restarts the silence timer when a session begins, so the watchdog does not
                    // fall back before the first datagram can arrive.
                    lastUdpRxMs = System.currentTimeMillis()
                }
                store.updateSessionMeta(env.message)
            }
            is ControlEnvelope.TrackGeometry -> store.updateTrackGeometry(env.message)
            is ControlEnvelope.Pong -> {
                val pong = env.message
                // RTT is measured only for the matching nonce. coerceAtLeast(1) makes a 0 ms round
                // trip read as 1.
                if (pong.nonce == lastPingSentNonce && lastPingSentMs > 0L) {
                    currentRttMs = (System.currentTimeMillis() - lastPingSentMs).toInt().coerceAtLeast(1)
                }
                currentTransportMode = pong.activeTransport
                _state.value = TransportState.Connected(
                    endpoint = endpoint,
                    activeTransport = currentTransportMode,
                    hostName = currentHostName,
                    rttMs = currentRttMs,
                )
            }
            is ControlEnvelope.Ping -> {
                val now = System.currentTimeMillis()
                // Answers the host's ping by echoing its nonce, with this device's time as
                // serverTsMs.
                val pong = PongMessage(
                    seq = controlSeq.getAndIncrement(),
                    tsMs = now,
                    nonce = env.message.nonce,
                    serverTsMs = now,
                    activeTransport = currentTransportMode,
                )
                webSocket?.send(ControlJsonCodec.json.encodeToString(pong))
            }
            is ControlEnvelope.Error -> {
                // Recoverable errors are ignored.
                if (!env.message.recoverable) {
                    // disconnect() publishes Disconnected, so the error is set after it.
                    disconnect()
                    _state.value = TransportState.Error("${env.message.code}: ${env.message.message}")
                }
            }
            is ControlEnvelope.PresetPush -> {
                // The raw JSON is passed through untouched for collectors of incomingPresets.
                _incomingPresets.tryEmit(env.rawPresetJson)
            }
            else -> Unit
        }
    }

    /**
     * Tries the requested port, then an ephemeral port, and returns 0 if both fail. Otherwise it
     * returns the port actually bound.
     */
    private fun startUdpListener(desiredPort: Int): Int {
        stopUdpListener()

        val socket = try {
            DatagramSocket(desiredPort)
        } catch (_: SocketException) {
            try {
                DatagramSocket(0)
            } catch (_: SocketException) {
                return 0
            }
        }

        // The 500 ms timeout wakes receive regularly, so the loop re-checks its exit conditions.
        socket.soTimeout = 500
        socket.receiveBufferSize = 64 * 1024
        udpSocket = socket
        val boundPort = socket.localPort

        udpJob = scope.launch(Dispatchers.IO) {
            // Per DatagramPacket, any bytes of a datagram beyond 2048 are discarded.
            val rxBuf = ByteArray(2048)
            val packet = DatagramPacket(rxBuf, rxBuf.size)

            while (isActive && shouldStayConnected.get() && !socket.isClosed) {
                try {
                    socket.receive(packet)
                    val len = packet.length
                    if (len < ProtocolConstants.MIN_FRAME_LENGTH) continue
                    udpFrameData.reset()
                    val result = BinaryFrameCodec.decodeInto(rxBuf, 0, len, udpFrameData)
                    if (result != BinaryFrameCodec.DecodeStatus.OK) continue
                    if (udpFrameData.msgType != ProtocolConstants.MSG_TELEMETRY) continue
                    // Any valid telemetry datagram counts as UDP activity for the watchdog, even
                    // if its sequence is stale.
                    lastUdpRxMs = System.currentTimeMillis()
                    // Strictly newer only, so a frame already committed over the WebSocket is not
                    // repeated.
                    if (isNewerSequence(udpFrameData.sequence, lastTelemetrySeq)) {
                        lastTelemetrySeq = udpFrameData.sequence
                        store.commitFrame(udpFrameData)
                    }
                } catch (_: SocketTimeoutException) {
                    // Keep loop alive so shutdown can complete.
                } catch (_: SocketException) {
                    // Closing the socket in stopUdpListener makes receive throw here, which ends
                    // the loop.
                    break
                }
            }
        }

        return boundPort
    }

    private fun stopUdpListener() {
        udpJob?.cancel()
        udpJob = null
        // close may race with a receive in progress, and any exception it throws is swallowed.
        runCatching { udpSocket?.close() }
        udpSocket = null
    }

    private fun startWatchdog(endpoint: TransportEndpoint, preferUdp: Boolean) {
        stopWatchdog()
        watchdogJob = scope.launch(Dispatchers.IO) {
            // Starting at 0 sends the first ping on the first tick after Welcome.
            var nextPingAt = 0L
            while (isActive && shouldStayConnected.get() && webSocket != null) {
                val now = System.currentTimeMillis()

                // Asks once for WebSocket binary when UDP was requested, a session is live, the
                // host reports UDP, and no telemetry datagram arrived for 800 ms.
                if (preferUdp &&
                    sessionActiveOnHost &&
                    currentTransportMode == "udp" &&
                    !fallbackRequested &&
                    now - lastUdpRxMs >= 800L
                ) {
                    fallbackRequested = true
                    val nonce = pingNonce.getAndIncrement()
                    lastPingSentNonce = nonce
                    lastPingSentMs = now
                    val fallbackPing = PingMessage(
                        seq = controlSeq.getAndIncrement(),
                        tsMs = now,
                        nonce = nonce,
                        requestedTransport = "ws_binary",
                    )
                    webSocket?.send(ControlJsonCodec.json.encodeToString(fallbackPing))
                }

                if (now >= nextPingAt) {
                    // Sends a plain keep-alive and RTT ping every 2 s, checked on the 250 ms tick.
                    nextPingAt = now + 2_000L
                    val nonce = pingNonce.getAndIncrement()
                    lastPingSentNonce = nonce
                    lastPingSentMs = now
                    val ping = PingMessage(
                        seq = controlSeq.getAndIncrement(),
                        tsMs = now,
                        nonce = nonce,
                    )
                    webSocket?.send(ControlJsonCodec.json.encodeToString(ping))
                }
                delay(250)
            }
        }
    }

    private fun stopWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    /**
     * Compares sequences modulo 2^32. For example, last 0xFFFFFFFE and incoming 1 gives diff 3,
     * which is newer. An equal value gives 0, which is not newer. last minus 1 gives 0xFFFFFFFF,
     * which is above Int.MAX_VALUE and so older.
     */
    private fun isNewerSequence(incoming: Long, last: Long): Boolean = when {
        last < 0L -> true
        else -> {
            val diff = (incoming - last) and 0xFFFF_FFFFL
            diff in 1..(Int.MAX_VALUE.toLong())
        }
    }

    /**
     * Used only by the WebSocket path. It adds acceptance of an exact repeat on top of
     * isNewerSequence.
     */
    private fun isNewerOrEqualSequence(incoming: Long, last: Long): Boolean = when {
        last < 0L -> true
        incoming == last -> true
        else -> isNewerSequence(incoming, last)
    }
}
