package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.network.AgentInfo

// ── 按下标查找 Agent 条目 key 的类式 lambda ──────────────────────────

internal class AgentItemKeyLookup(
    private val key: (AgentInfo) -> Any,
    private val items: List<AgentInfo>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        val agent = items[index]
        return key(agent)
    }
}
