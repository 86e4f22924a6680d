/*
 * Turns a key lambda taking index and DirEntry into an index-only key lookup over items.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.ui.viewmodel.DirEntry

internal class EntryKeyFunction(
    private val key: (Int, DirEntry) -> Any,
    private val items: List<DirEntry>,
) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
