package com.evberix.dashdog.transport

import android.content.Context
import android.net.wifi.WifiManager
import com.evberix.dashdog.protocol.ControlJsonCodec
import com.evberix.dashdog.protocol.ProtocolConstants
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Finds PC bridges on the LAN: sends the discovery probe to [probeAddress] on the discovery port
 * (on start, every 2 s and on [rescan]) and lists the beacons answered to it, one entry per source
 * IP. [probeAddress] is a setting; a broadcast address reaches the whole subnet.
 */
class LanDiscoveryListener(
    context: Context,
    private val scope: CoroutineScope,
    private val probeAddress: String = "127.0.0.1",
) {
    private val _hosts = MutableStateFlow<List<DiscoveredHost>>(emptyList())
    val hosts: StateFlow<List<DiscoveredHost>> = _hosts.asStateFlow()

    // Many phones drop incoming broadcast datagrams unless a multicast lock is held.
    private val multicastLock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
        ?.createMulticastLock("dashdog-discovery")
        ?.apply { setReferenceCounted(false) }

    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var nextProbeAtMs = 0L
    private var listenJob: Job? = null

    @Synchronized
    fun start() {
        if (listenJob != null) return
        _hosts.value = emptyList()
        nextProbeAtMs = 0L
        multicastLock?.acquire()
        listenJob = scope.launch(Dispatchers.IO) {
            val s = runCatching { DatagramSocket() }.getOrNull() ?: return@launch
            socket = s
            s.broadcast = true
            // receive() wakes every 500 ms, so probes go out on time and stop() is noticed.
            s.soTimeout = 500
            val probe = ProtocolConstants.DISCOVERY_PROBE_PAYLOAD.toByteArray(Charsets.US_ASCII)
            val rxBuf = ByteArray(2048)
            val packet = DatagramPacket(rxBuf, rxBuf.size)
            while (isActive) {
                val now = System.currentTimeMillis()
                if (now >= nextProbeAtMs) {
                    nextProbeAtMs = now + 2_000L
                    // With no network the probe fails; the next round tries again.
                    runCatching {
                        s.send(DatagramPacket(probe, probe.size, InetAddress.getByName(probeAddress), ProtocolConstants.DISCOVERY_UDP_PORT))
                    }
                }
                try {
                    s.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                } catch (_: SocketException) {
                    break // closed by stop()
                }
                val beacon = ControlJsonCodec.decodeDiscoveryBeacon(String(rxBuf, 0, packet.length, Charsets.UTF_8)) ?: continue
                val ip = packet.address.hostAddress ?: continue
                val host = DiscoveredHost(
                    hostName = beacon.hostName,
                    ipAddress = ip,
                    tcpPort = beacon.tcpPort,
                    udpPort = beacon.udpPort,
                    activeSim = beacon.activeSim,
                    sessionActive = beacon.sessionActive,
                    lastSeenMs = now,
                )
                // Keyed by IP: a host that answers again replaces its entry in place.
                _hosts.update { list -> (list.associateBy { it.ipAddress } + (ip to host)).values.toList() }
            }
            s.close()
        }
    }

    @Synchronized
    fun stop() {
        listenJob?.cancel()
        listenJob = null
        socket?.close()
        socket = null
        if (multicastLock?.isHeld == true) multicastLock.release()
    }

    /** Forgets the listed hosts and probes again at once. */
    fun rescan() {
        _hosts.value = emptyList()
        nextProbeAtMs = 0L
    }
}
