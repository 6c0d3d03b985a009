/*
 * Connects to a paired PC bridge over a Bluetooth RFCOMM socket and turns its framed byte stream
 * into telemetry, control events and a connection state. connect() starts one IO coroutine that
 * opens the socket, sends a hello and starts a ping loop. It then reads until the shared flag
 * clears or the stream ends. disconnect() clears that flag, cancels both jobs and closes the
 * socket. All outgoing control messages go through one locked send path.
 */
package com.evberix.dashdog.transport

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.evberix.dashdog.protocol.BinaryFrameCodec
import com.evberix.dashdog.protocol.ButtonCommandMessage
import com.evberix.dashdog.protocol.ControlEnvelope
import com.evberix.dashdog.protocol.ControlJsonCodec
import com.evberix.dashdog.protocol.HelloMessage
import com.evberix.dashdog.protocol.PingMessage
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.protocol.ShutdownBridgeMessage
import com.evberix.dashdog.protocol.StreamFrameReader
import com.evberix.dashdog.protocol.StreamFramer
import com.evberix.dashdog.protocol.TelemetryFrameData
import com.evberix.dashdog.telemetry.TelemetryStore
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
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

/** The RFCOMM service record the PC bridge registers. */
val TELEMETRY_BLUETOOTH_UUID: UUID = UUID.fromString(ProtocolConstants.BT_RFCOMM_UUID)

/**
 * The state moves from Connecting to Connected only when a welcome or pong arrives. Until then a
 * session stays in Connecting even though the socket is open.
 */
class BluetoothRfcommTransport(
    private val context: Context,
    private val store: TelemetryStore,
    private val scope: CoroutineScope,
    private val appVersion: String = "1.0.0",
) : TelemetryTransport {

    // Set to Connecting by connect() and to Connected by welcome and pong handling. It becomes
    // Error on failures and Disconnected only through disconnect().
    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    // tryEmit never suspends, so a preset push that finds the buffer full is dropped rather than
    // blocking the read loop.
    private val _incomingPresets = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val incomingPresets: SharedFlow<String> = _incomingPresets.asSharedFlow()

    // Read by both the read loop and the ping loop, so clearing it ends both. It also decides
    // whether a closed stream counts as an error.
    private val shouldStayConnected = AtomicBoolean(false)
    @Volatile private var ioJob: Job? = null
    @Volatile private var pingJob: Job? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var outputStream: OutputStream? = null
    // Serializes writes from the hello, the ping loop and launched sends, so frames from different
    // coroutines never interleave on the stream.
    private val writeLock = Any()

    // Starts at 1, and each outgoing control message takes the next value.
    private val controlSeq = AtomicLong(1L)
    private val pingNonce = AtomicLong(1L)
    @Volatile private var lastPingMs = 0L
    // Compared with the nonce in a JSON pong, so only the reply to the latest ping updates the
    // round-trip time.
    @Volatile private var lastPingNonce = 0L
    // Stays 0 until the first pong is measured, and is at least 1 after that.
    @Volatile private var rttMs = 0
    @Volatile private var hostName = ""

    private val streamReader = StreamFrameReader()
    // One instance is reused for every decoded frame and reset before each decode.
    private val frameData = TelemetryFrameData()

    @SuppressLint("MissingPermission")
    override fun connect(endpoint: TransportEndpoint) {
        // A non-Bluetooth endpoint throws IllegalArgumentException instead of changing state.
        require(endpoint is TransportEndpoint.Bluetooth) { "BluetoothRfcommTransport supports Bluetooth endpoints only" }
        if (!hasConnectPermission(context)) {
            _state.value = TransportState.Error("Bluetooth permission not granted")
            return
        }
        // Tears down any earlier session first. Disconnected is published briefly and then
        // replaced by Connecting.
        disconnect()
        shouldStayConnected.set(true)
        _state.value = TransportState.Connecting(endpoint)
        ioJob = scope.launch(Dispatchers.IO) {
            val adapter = getBluetoothAdapter(context)
            if (adapter == null) {
                _state.value = TransportState.Error("Bluetooth unsupported")
                return@launch
            }
            if (!adapter.isEnabled) {
                _state.value = TransportState.Error("Bluetooth is disabled")
                return@launch
            }

            val device = adapter.getRemoteDevice(endpoint.address)
            // Discovery running in the background slows RFCOMM connects, so it is stopped before
            // connecting.
            adapter.cancelDiscovery()

            // Fall back to a raw RFCOMM socket on channel 1 when the service-record socket cannot connect.
            val localSocket = runCatching {
                // Reflection is used to reach the insecure service-record socket and the raw
                // channel-1 socket. If reflection itself throws, the outer getOrElse retries
                // through the public API.
                val primary = device.javaClass
                    .getMethod("createInsecureRfcommSocketToServiceRecord", java.util.UUID::class.java)
                    .invoke(device, TELEMETRY_BLUETOOTH_UUID) as BluetoothSocket
                runCatching {
                    primary.connect()
                    primary
                }.getOrElse {
                    // The failed socket is closed before the channel-1 socket is tried, so the two
                    // never stay open together.
                    primary.close()
                    (device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        .invoke(device, 1) as BluetoothSocket).also { it.connect() }
                }
            }.getOrElse {
                // Holds the socket outside the lambda so it can still be closed if connect()
                // throws.
                var fallback: BluetoothSocket? = null
                runCatching { device.createInsecureRfcommSocketToServiceRecord(TELEMETRY_BLUETOOTH_UUID).also { fallback = it; it.connect() } }
                    .getOrElse { e ->
                        // No socket connected: close the one that failed and report it rather than
                        // let the exception end the app.
                        runCatching { fallback?.close() }
                        _state.value = TransportState.Error(e.message ?: "Bluetooth connect failed")
                        return@launch
                    }
            }

            // Publishing these fields lets sendJsonControl, the ping loop and cleanupSocket reach
            // the live socket.
            socket = localSocket
            outputStream = localSocket.outputStream
            val inputStream = localSocket.inputStream

            // The hello goes out before any read. A welcome reply then sets Connected.
            sendJsonControl(HelloMessage(
                seq = controlSeq.getAndIncrement(),
                tsMs = System.currentTimeMillis(),
                clientName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                appVersion = appVersion,
                transport = "bt_rfcomm",
                preferUdp = false,
            ))
            startPingLoop(endpoint)

            // One buffer is reused for every read.
            val rxBuffer = ByteArray(4096)
            // The loop ends when disconnect() clears the flag, the socket drops, or read fails or
            // returns a non-positive count (a closed BluetoothSocket throws from read).
            while (shouldStayConnected.get() && localSocket.isConnected) {
                val read = runCatching { inputStream.read(rxBuffer) }.getOrDefault(-1)
                if (read <= 0) break
                // Both branches copy, because rxBuffer is overwritten by the next read while the
                // reader may keep unfinished bytes. For example, a read of 100 bytes pushes a
                // 100-byte chunk.
                val chunk = if (read == rxBuffer.size) rxBuffer.copyOf() else rxBuffer.copyOf(read)
                streamReader.push(chunk) { frame ->
                    handleDecodedFrame(endpoint, frame.buffer, frame.offset, frame.length)
                }
            }

            // The flag is still set only when the end was not asked for. After disconnect() it is
            // false, so no error is shown.
            if (shouldStayConnected.get()) {
                _state.value = TransportState.Error("Bluetooth stream closed")
            }
            cleanupSocket()
        }
    }

    override fun disconnect() {
        shouldStayConnected.set(false)
        // Cancelling the jobs does not interrupt a blocking read. Closing the socket below makes
        // read throw, which ends the loop.
        pingJob?.cancel()
        pingJob = null
        ioJob?.cancel()
        ioJob = null
        cleanupSocket()
        _state.value = TransportState.Disconnected
    }

    override fun sendButtonCommand(command: ButtonCommandMessage) {
        // seq and tsMs are stamped on the caller's thread, so seq order follows call order even
        // though the writes run later on IO.
        val stamped = command.copy(seq = controlSeq.getAndIncrement(), tsMs = System.currentTimeMillis())
        scope.launch(Dispatchers.IO) {
            sendJsonControl(stamped)
        }
    }

    override fun sendShutdownBridge() {
        val packet = ShutdownBridgeMessage(seq = controlSeq.getAndIncrement(), tsMs = System.currentTimeMillis())
        scope.launch(Dispatchers.IO) {
            sendJsonControl(packet)
        }
    }

    private fun handleDecodedFrame(endpoint: TransportEndpoint.Bluetooth, buf: ByteArray, off: Int, len: Int) {
        frameData.reset()
        // Frames that fail to decode are dropped without any state change.
        if (BinaryFrameCodec.decodeInto(buf, off, len, frameData) != BinaryFrameCodec.DecodeStatus.OK) {
            return
        }
        if (frameData.msgType == ProtocolConstants.MSG_TELEMETRY) {
            store.commitFrame(frameData)
            return
        }
        if (frameData.msgType == ProtocolConstants.MSG_JSON_CONTROL) {
            // The JSON text lies inside buf at the offset and length that decode recorded.
            val text = String(buf, frameData.jsonPayloadOffset, frameData.jsonPayloadLength, Charsets.UTF_8)
            handleControlJson(endpoint, text)
            return
        }
        if (frameData.msgType == ProtocolConstants.MSG_PONG) {
            // Unlike the JSON pong, this path does not check a nonce. For example, a ping at 1000
            // ms and a pong at 1042 ms give 42. A difference of 0 is raised to 1.
            if (lastPingMs > 0L) {
                rttMs = (System.currentTimeMillis() - lastPingMs).toInt().coerceAtLeast(1)
            }
            _state.value = TransportState.Connected(endpoint, "bt_rfcomm", hostName, rttMs)
        }
    }

    private fun handleControlJson(endpoint: TransportEndpoint.Bluetooth, jsonStr: String) {
        when (val env = ControlJsonCodec.decodeIncoming(jsonStr)) {
            is ControlEnvelope.Welcome -> {
                // A blank host name falls back to the paired device's name.
                hostName = env.message.hostName.ifBlank { endpoint.deviceName }
                _state.value = TransportState.Connected(endpoint, "bt_rfcomm", hostName, rttMs)
            }
            is ControlEnvelope.SessionMeta -> store.updateSessionMeta(env.message)
            is ControlEnvelope.TrackGeometry -> store.updateTrackGeometry(env.message)
            is ControlEnvelope.Pong -> {
                // A late pong for an older ping leaves rttMs unchanged, because lastPingMs belongs
                // to a newer ping.
                if (env.message.nonce == lastPingNonce && lastPingMs > 0L) {
                    rttMs = (System.currentTimeMillis() - lastPingMs).toInt().coerceAtLeast(1)
                }
                _state.value = TransportState.Connected(endpoint, "bt_rfcomm", hostName, rttMs)
            }
            is ControlEnvelope.Error -> {
                // Recoverable errors are ignored, and the session keeps running.
                if (!env.message.recoverable) {
                    // disconnect() publishes Disconnected, so the error is set after it.
                    disconnect()
                    _state.value = TransportState.Error("${env.message.code}: ${env.message.message}")
                }
            }
            is ControlEnvelope.PresetPush -> _incomingPresets.tryEmit(env.rawPresetJson)
            else -> Unit
        }
    }

    private fun startPingLoop(endpoint: TransportEndpoint.Bluetooth) {
        pingJob?.cancel()
        pingJob = scope.launch(Dispatchers.IO) {
            // The delay comes first, so the first ping is sent 2 s after the loop starts.
            // Cancelling during the delay ends the loop.
            while (isActive && shouldStayConnected.get() && outputStream != null) {
                delay(2000L)
                val now = System.currentTimeMillis()
                val nonce = pingNonce.getAndIncrement()
                lastPingNonce = nonce
                lastPingMs = now
                sendJsonControl(
                    PingMessage(
                        seq = controlSeq.getAndIncrement(),
                        tsMs = now,
                        nonce = nonce,
                    ),
                )
            }
        }
    }

    // reified lets encodeToString find the serializer for T. Without a live stream the message is
    // silently dropped.
    private inline fun <reified T> sendJsonControl(msg: T) {
        val stream = outputStream ?: return
        val payload = ControlJsonCodec.json.encodeToString(msg).toByteArray(Charsets.UTF_8)
        val packet = BinaryFrameCodec.encodeControlFrame(
            ProtocolConstants.MSG_JSON_CONTROL,
            controlSeq.get(),
            System.currentTimeMillis(),
            payload,
        )
        synchronized(writeLock) {
            // Write failures are swallowed here. A broken socket is detected by the read loop
            // instead.
            runCatching {
                stream.write(StreamFramer.wrap(packet))
                stream.flush()
            }
        }
    }

    // Each close may throw, so each runs separately and the fields are cleared either way.
    private fun cleanupSocket() {
        runCatching { outputStream?.close() }
        runCatching { socket?.close() }
        outputStream = null
        socket = null
    }

    companion object {
        /**
         * Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
         */
        fun hasConnectPermission(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

        fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
            // Returns null when the device has no Bluetooth service.
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            return manager?.adapter
        }

        /**
         * Returns an empty list if the permission is missing, there is no adapter, or any
         * exception occurs. A device with no name is listed by its address, and the list is sorted
         * by lowercased name.
         */
        fun getBondedDevices(context: Context): List<BondedBluetoothDevice> {
            if (!hasConnectPermission(context)) return emptyList()
            val adapter = getBluetoothAdapter(context) ?: return emptyList()
            return runCatching {
                @SuppressLint("MissingPermission")
                adapter.bondedDevices
                    ?.map { device -> BondedBluetoothDevice(name = device.name ?: device.address, address = device.address) }
                    ?.sortedBy { it.name.lowercase(Locale.ROOT) }
                    .orEmpty()
            }.getOrDefault(emptyList())
        }
    }
}
