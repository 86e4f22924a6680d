package com.melmeza.relayterm.network

/** ConnectionTester's verdict: a short title and a multi-line message. */
data class ConnectionTestResult(
    val success: Boolean,
    val title: String,
    val message: String,
)
