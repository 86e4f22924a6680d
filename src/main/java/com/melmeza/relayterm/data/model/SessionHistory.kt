package com.melmeza.relayterm.data.model

import kotlinx.serialization.Serializable

/**
 * Data class representing a session history entry
 */
@Serializable
data class SessionHistory(
    val id: String,
    val hostId: String,
    val path: String,
    val agentType: String,
    val timestamp: Long,
    val hostName: String
)
