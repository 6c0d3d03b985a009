package com.evberix.dashdog.transport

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
        val tcpPort: Int = 19840,
        val udpPort: Int = 19841,
        val preferUdp: Boolean = true,
        override val label: String = host,
    ) : TransportEndpoint

    /**
     * USB connection through a forwarded ADB port on localhost. TCP only.
     */
    data class UsbAdb(
        val host: String = "127.0.0.1",
        val tcpPort: Int = 19840,
        override val label: String = "USB (ADB)",
    ) : TransportEndpoint

    /**
     * Bluetooth endpoint identified by device address and service [uuid].
     */
    data class Bluetooth(
        val address: String,
        val deviceName: String,
        val uuid: String = "e8b5d400-7e1e-4d0a-9c2a-44415348444f",
        override val label: String = deviceName,
    ) : TransportEndpoint
}
