/*
 * Adapts a key function that takes both the index and the TabInfo into an index-only lookup.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.ui.viewmodel.TabInfo

internal class TerminalTabKey(
    private val key: (Int, TabInfo) -> Any,
    private val items: List<TabInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
