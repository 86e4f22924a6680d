/*
 * Binds one host to the view model as a no-argument action that deletes that host by its id.
 */
package com.melmeza.relayterm.ui.screens

import com.melmeza.relayterm.data.model.HostConnection
import com.melmeza.relayterm.ui.viewmodel.HostViewModel

internal class DeleteHostAction(
    private val viewModel: HostViewModel,
    private val host: HostConnection,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteHost(host.id)
    }
}
