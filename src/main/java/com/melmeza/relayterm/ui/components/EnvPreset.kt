package com.melmeza.relayterm.ui.components

/**
 * 环境变量预设
 */
data class EnvPreset(
    val name: String,
    val vars: Map<String, String>
)
