package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.ui.viewmodel.DirEntry

// Default content type: no type for any entry
internal class EntryContentTypeFunction(
    private val items: List<DirEntry>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        // The lookup still throws for an out-of-range index, even though its value is unused.
        items[index]
        return null
    }
}
