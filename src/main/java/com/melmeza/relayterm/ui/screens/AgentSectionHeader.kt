/*
 * Renders the title for the agent section with the size of agentList in parentheses, so three
 * agents give a title ending in (3).
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melmeza.relayterm.network.AgentInfo

// ── AgentList 段标题条目 ─────────────────────────

internal class AgentSectionHeader(
    private val agentList: List<AgentInfo>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionTitle("在线 Agent (${agentList.size})")
    }
}
