package com.evberix.dashdog.transport

import com.evberix.dashdog.protocol.ProtocolConstants

/**
 * Sealed: a `when` over endpoints needs no else branch, and each new subtype must be handled
 * there.
 */
sealed interface TransportEndpoint {
    /**
     * Defaults to host for Lan, deviceName for Bluetooth and fixed text for UsbAdb.
     */
    val label: String

    /**
     * Local network endpoint with a TCP port and a UDP port; [preferUdp] selects UDP when set.
     */
    data class Lan(
        val host: String,
        val tcpPort: Int = ProtocolConstants.DEFAULT_TCP_PORT,
        val udpPort: Int = ProtocolConstants.DEFAULT_UDP_PORT,
        val preferUdp: Boolean = true,
        override val label: String = host,
    ) : TransportEndpoint

    /**
     * USB connection through a forwarded ADB port on localhost. TCP only.
     */
    data class UsbAdb(
        val host: String = "127.0.0.1",
        val tcpPort: Int = ProtocolConstants.DEFAULT_TCP_PORT,
        override val label: String = "USB (ADB)",
    ) : TransportEndpoint

    /**
     * Bluetooth endpoint identified by device address and service [uuid].
     */
    data class Bluetooth(
        val address: String,
        val deviceName: String,
        val uuid: String = ProtocolConstants.BT_RFCOMM_UUID,
        override val label: String = deviceName,
    ) : TransportEndpoint
}
