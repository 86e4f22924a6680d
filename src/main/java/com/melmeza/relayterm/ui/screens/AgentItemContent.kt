/*
 * Renders the agent at a lazy-list index, pairing it with a remembered click action built from the
 * optional callback.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melmeza.relayterm.network.AgentInfo

internal class AgentItemContent(
    private val items: List<AgentInfo>,
    private val onAgentClick: ((AgentInfo) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val agent = items[index]
        // Remembered per callback and agent, so the action is rebuilt only when either of them
        // changes.
        val onClick = remember(onAgentClick, agent) { AgentClickAction(onAgentClick, agent) }
        AgentItem(agent = agent, onClick = onClick)
    }
}
