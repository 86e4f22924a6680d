/*
 * Click handler that calls onTabClick with the tab index captured at construction.
 */
package com.melmeza.relayterm.ui.screens

internal class TerminalTabClickAction(
    private val onTabClick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onTabClick(index)
    }
}
