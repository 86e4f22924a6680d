/*
 * Renders the host at a lazy-list index as a swipeable item, with click and delete actions each
 * remembered so recomposition reuses them.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melmeza.relayterm.data.model.HostConnection
import com.melmeza.relayterm.ui.viewmodel.HostViewModel

internal class HostItemContent(
    private val items: List<HostConnection>,
    private val onHostClick: (HostConnection) -> Unit,
    private val viewModel: HostViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val host = items[index]
        // Rebuilt only when the callback or host changes; otherwise the item receives the same
        // action object as before.
        val onClick = remember(onHostClick, host) { HostClickAction(onHostClick, host) }
        val onDelete = remember(viewModel, host) { DeleteHostAction(viewModel, host) }
        SwipeableHostItem(
            host = host,
            onHostClick = onClick,
            onDeleteHost = onDelete,
        )
    }
}
