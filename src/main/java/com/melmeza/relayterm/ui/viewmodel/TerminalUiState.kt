/*
 * Immutable snapshot of terminal screen state: tabs and selected index, readiness flag, latency,
 * CPU and memory readings, and directory listing, all defaulted.
 */
package com.melmeza.relayterm.ui.viewmodel

data class TerminalUiState(
    val tabs: List<TabInfo> = emptyList(),
    val activeTabIndex: Int = 0,

    val webReady: Boolean = false,

    // Round-trip latency in milliseconds (0 by default)
    val rttMs: Long = 0,

    val cpu: Float = 0f,
    val mem: Float = 0f,

    val directories: List<DirEntry> = emptyList(),

    val currentDirPath: String = ""
)
