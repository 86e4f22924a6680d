package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.data.model.HostConnection

internal class HostItemKeyLookup(
    private val key: (HostConnection) -> Any,
    private val items: List<HostConnection>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
