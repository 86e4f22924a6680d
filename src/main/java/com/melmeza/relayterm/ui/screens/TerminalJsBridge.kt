/*
 * Forwards the WebView's JavaScript calls unchanged to the view model: input b64 with its ptyId, a
 * resize, and readiness.
 */
package com.melmeza.relayterm.ui.screens

import android.webkit.JavascriptInterface
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModel

internal class TerminalJsBridge(private val viewModel: TerminalViewModel) {
    /**
     * WebView calls these methods on a background thread, not the main thread, so the view model
     * receives them off the UI thread.
     */
    @JavascriptInterface
    fun onTermInput(
        b64: String,
        ptyId: Int,
    ) {
        viewModel.onTermInput(b64, ptyId)
    }

    @JavascriptInterface
    fun onTermResize(
        cols: Int,
        rows: Int,
        ptyId: Int,
    ) {
        viewModel.onTermResize(cols, rows, ptyId)
    }

    @JavascriptInterface
    fun onTermReady() {
        // Same onWebReady call that TerminalWebViewClient makes when the page finishes loading.
        viewModel.onWebReady()
    }
}
