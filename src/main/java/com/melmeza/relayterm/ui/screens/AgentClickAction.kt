/*
 * Binds one agent to an optional click callback as a no-argument action; when the callback is
 * null, invoking it does nothing.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.network.AgentInfo

// ── Agent 条目点击的类式 lambda ──────────────────────────

internal class AgentClickAction(
    private val onAgentClick: ((AgentInfo) -> Unit)?,
    private val agent: AgentInfo,
) : () -> Unit {
    override fun invoke() {
        onAgentClick?.invoke(agent)
    }
}
