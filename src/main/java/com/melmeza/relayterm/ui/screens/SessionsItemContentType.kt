/*
 * Gives every session row one shared null content type; the list access throws for an out-of-range
 * index.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.ui.viewmodel.TabInfo

internal class SessionsItemContentType(private val items: List<TabInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
