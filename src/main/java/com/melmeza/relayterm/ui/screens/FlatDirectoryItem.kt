/*
 * Pairs a DirectoryNode with an Int level, holding the node by reference rather than a copy.
 */
package com.melmeza.relayterm.ui.screens

internal data class FlatDirectoryItem(
    val node: DirectoryNode,
    val level: Int
)
