@file:JvmName("TerminalViewModelKt")

package com.melmeza.relayterm.ui.viewmodel

/**
 * Private to this file, so other files keep their own log tags.
 */
private const val TAG = "TerminalVM"

private const val SENTINEL = "__RELAYTERM_READY__"
