/*
 * Gives all tabs one shared null content type; an out-of-range index throws.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.ui.viewmodel.TabInfo

internal class TerminalTabContentType(private val items: List<TabInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
