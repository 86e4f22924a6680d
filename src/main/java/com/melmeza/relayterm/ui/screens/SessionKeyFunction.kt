/*
 * Turns a key lambda taking index and TabInfo into an index-only key lookup over items.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.ui.viewmodel.TabInfo

internal class SessionKeyFunction(
    private val key: (Int, TabInfo) -> Any,
    private val items: List<TabInfo>,
) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
