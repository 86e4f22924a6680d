/*
 * Lists the connection phases in the order that connect() passes through them.
 */
package com.melmeza.relayterm.network

/** connect() moves DISCONNECTED → CONNECTING → WAITING_PAIRED → CONNECTED. */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    WAITING_PAIRED,
    CONNECTED,
}
