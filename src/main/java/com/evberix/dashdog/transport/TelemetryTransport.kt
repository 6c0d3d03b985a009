package com.evberix.dashdog.transport

import com.evberix.dashdog.protocol.ButtonCommandMessage
import kotlinx.coroutines.flow.StateFlow

/** A link to the PC bridge: LAN/USB-adb WebSocket+UDP, or Bluetooth RFCOMM. */
interface TelemetryTransport {
    val state: StateFlow<TransportState>
    fun connect(endpoint: TransportEndpoint)
    fun disconnect()
    fun sendButtonCommand(command: ButtonCommandMessage)
    fun sendShutdownBridge()
}
