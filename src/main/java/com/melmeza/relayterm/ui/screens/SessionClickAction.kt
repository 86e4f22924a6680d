package com.melmeza.relayterm.ui.screens

// ─────────────────────────────────────────────────────────────────────────────
// Session item click
@Suppress("RestrictedApi")
private class SessionClickAction(
    private val onSessionClick: (Int) -> Unit,
    private val index: Int,
) :
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Passes the captured index, not the session item, to onSessionClick.
     */
    override fun invoke() {
        onSessionClick(index)
    }
}
