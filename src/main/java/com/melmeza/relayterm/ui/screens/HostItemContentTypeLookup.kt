/*
 * Maps a lazy-list index to that host's content type by looking it up in items and applying
 * contentType; an out-of-range index throws.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.data.model.HostConnection

internal class HostItemContentTypeLookup(
    private val contentType: (HostConnection) -> Any?,
    private val items: List<HostConnection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
