package com.melmeza.relayterm.ui.screens

@Suppress("RestrictedApi")
private class SessionKeyFunction(
    private val key: (Int, SessionItem) -> Any,
    private val items: List<SessionItem>,
) :
    kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Index must lie within items, or the lookup throws. The key sees both the index and the
        // session.
        return key(index, items[index])
    }
}
