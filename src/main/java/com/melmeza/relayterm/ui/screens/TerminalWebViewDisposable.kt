/*
 * Effect cleanup that notifies the view model the terminal WebView is gone whenever the effect
 * leaves composition or restarts.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModel

internal class TerminalWebViewDisposable(private val viewModel: TerminalViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onWebViewDestroyed()
    }
}
