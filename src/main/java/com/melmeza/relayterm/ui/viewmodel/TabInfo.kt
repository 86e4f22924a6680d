/*
 * Describes one terminal tab: its pty id, title, working directory and lifecycle state.
 */
package com.melmeza.relayterm.ui.viewmodel

data class TabInfo(
    val ptyId: Int,
    val title: String,
    val cwd: String,
    val ready: Boolean = false,
    val terminated: Boolean = false,
    val exitCode: Int? = null
)
