/*
 * Click handler that calls onTabClose with the tab index captured at construction.
 */
package com.melmeza.relayterm.ui.screens

internal class TerminalTabCloseAction(
    private val onTabClose: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onTabClose(index)
    }
}
