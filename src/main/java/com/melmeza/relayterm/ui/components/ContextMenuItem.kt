/*
 * One context menu entry: a label, an optional icon that is empty by default, and the action to
 * run on click.
 */
package com.melmeza.relayterm.ui.components

data class ContextMenuItem(
    val label: String,
    val icon: String = "",
    val onClick: () -> Unit,
)
