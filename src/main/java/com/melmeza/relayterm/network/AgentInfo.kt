/*
 * Holds one agent's record as Compose snapshot state, so UI code that reads a field recomposes
 * when that field changes. updateFrom copies every field except machineId from a freshly fetched
 * AgentInfo into this instance. This lets a displayed list keep the same objects across refreshes
 * instead of replacing them.
 */
package com.melmeza.relayterm.network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AgentInfo(
    code: String,
    val machineId: String,
    os: String,
    homeDir: String,
    cpu: Float,
    mem: Float,
    controllerCount: Int,
    appVersion: String,
    owner: String
) {
    var code by mutableStateOf(code)
    var os by mutableStateOf(os)
    var homeDir by mutableStateOf(homeDir)
    var cpu by mutableFloatStateOf(cpu)
    var mem by mutableFloatStateOf(mem)
    var controllerCount by mutableIntStateOf(controllerCount)
    var appVersion by mutableStateOf(appVersion)
    var owner by mutableStateOf(owner)

    /**
     * mutableStateOf compares values structurally by default, so assigning an equal value does not
     * invalidate readers of that field.
     */
    fun updateFrom(other: AgentInfo) {
        code = other.code
        os = other.os
        homeDir = other.homeDir
        cpu = other.cpu
        mem = other.mem
        controllerCount = other.controllerCount
        appVersion = other.appVersion
        owner = other.owner
    }
}
