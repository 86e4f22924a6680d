package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.data.model.HostConnection

internal class HostItemContentTypeLookup(
    private val contentType: (HostConnection) -> Any?,
    private val items: List<HostConnection>,
) : (Int) -> Any? {
    /**
     * Uses the same index-to-item mapping as the key lookup, over items.
     */
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return contentType(item)
    }
}
