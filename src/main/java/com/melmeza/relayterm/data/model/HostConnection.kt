/*
 * Serializable record of one host connection: its address, agent settings and environment
 * variables, plus online status, user count and CPU usage.
 */
package com.melmeza.relayterm.data.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding, but id, name, serverAddress and agentCode
 * are required.
 */
@Serializable
data class HostConnection(
    val id: String,
    val name: String,
    val serverAddress: String,
    val agentCode: String,
    val envVars: List<EnvVar> = emptyList(),
    val agentCommand: String = "kimi",
    val targetUser: String = "",
    val isOnline: Boolean = false,
    val userCount: Int = 0,
    val cpuUsage: String = "0%"
)
