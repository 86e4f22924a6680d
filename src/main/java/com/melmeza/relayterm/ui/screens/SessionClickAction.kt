/*
 * Binds a fixed session index to onSessionClick, so invoking it reports that index as clicked.
 */
package com.melmeza.relayterm.ui.screens

// ─────────────────────────────────────────────────────────────────────────────
// Session item click
private class SessionClickAction(
    private val onSessionClick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSessionClick(index)
    }
}
