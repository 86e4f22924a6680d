/*
 * Holds ptyId, cwd and state; controllerId and clientId default to empty strings when omitted.
 */
package com.melmeza.relayterm.network

data class PtyInfo(
    val ptyId: Int,
    val cwd: String,
    val state: String,
    val controllerId: String = "",
    val clientId: String = "",
)
