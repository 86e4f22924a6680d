package com.melmeza.relayterm.ui.screens

// ── items() 的默认 lambda，始终返回 null ──────────────

private object AgentItemDefaultKey : (Any?) -> Any? {
    /**
     * Always returns null; the argument is ignored.
     */
    override fun invoke(item: Any?): Any? = null
}
