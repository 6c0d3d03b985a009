/*
 * Models the connection lifecycle as a closed set of states, where Connecting, Connected and
 * Reconnecting each carry the endpoint they concern.
 */
package com.evberix.dashdog.transport

sealed interface TransportState {
    data object Disconnected : TransportState
    data class Connecting(val endpoint: TransportEndpoint) : TransportState
    data class Connected(
        val endpoint: TransportEndpoint,
        val activeTransport: String,
        val hostName: String,
        val rttMs: Int,
    ) : TransportState
    data class Reconnecting(
        val endpoint: TransportEndpoint,
        val attempt: Int,
        val reason: String,
    ) : TransportState
    /**
     * Error holds only a message and keeps no endpoint.
     */
    data class Error(val message: String) : TransportState
}
