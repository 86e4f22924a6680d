/*
 * Binds one host to the click callback, so invoking this no-argument action passes that host to
 * it.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.data.model.HostConnection

// ── 主机条目点击的类式 lambda ──────────────

internal class HostClickAction(
    private val onHostClick: (HostConnection) -> Unit,
    private val host: HostConnection,
) : () -> Unit {
    override fun invoke() = onHostClick(host)
}
