/*
 * Holds four required strings plus an optional JSON object payload, which defaults to null when
 * omitted.
 */
package com.melmeza.relayterm.network

import kotlinx.serialization.json.JsonObject

data class PairedInfo(
    val controllerId: String,
    val homeDir: String,
    val os: String,
    val machineId: String,
    val payload: JsonObject? = null,
)
