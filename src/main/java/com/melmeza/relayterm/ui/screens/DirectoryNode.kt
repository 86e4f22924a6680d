/*
 * Tree node with mutable children and flags, so its generated equals and hashCode change whenever
 * these are mutated.
 */
package com.melmeza.relayterm.ui.screens

internal data class DirectoryNode(
    val name: String,
    val isDirectory: Boolean,
    val children: MutableList<DirectoryNode> = mutableListOf(),
    var expanded: Boolean = false,
    var showMenu: Boolean = false
)
