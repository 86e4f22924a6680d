/*
 * Supplies the ViewModel provider with TerminalViewModel instances, passing each the
 * ConnectionManager and Context given to this factory.
 */
package com.melmeza.relayterm.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melmeza.relayterm.network.ConnectionManager

class TerminalViewModelFactory(
    private val connectionManager: ConnectionManager,
    private val context: Context
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and always builds a TerminalViewModel, cast to the requested type T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        TerminalViewModel(connectionManager, context) as T
}
