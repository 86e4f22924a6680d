/*
 * Maps a lazy-list index to that agent's content type by looking it up in items and applying
 * contentType; an out-of-range index throws.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.network.AgentInfo

internal class AgentItemContentTypeLookup(
    private val contentType: (AgentInfo) -> Any?,
    private val items: List<AgentInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val agent = items[index]
        return contentType(agent)
    }
}
