/*
 * Tells the view model the page is ready once loading finishes, whatever the view or URL.
 */
package com.melmeza.relayterm.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModel

internal class TerminalWebViewClient(private val viewModel: TerminalViewModel) : WebViewClient() {
    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        viewModel.onWebReady()
    }
}
