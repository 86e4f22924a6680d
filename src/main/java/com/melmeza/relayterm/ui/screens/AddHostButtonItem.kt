/*
 * Renders the add-host button as a lazy-list item whose click opens the view model's add dialog.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melmeza.relayterm.ui.viewmodel.HostViewModel

// ── 添加主机按钮条目的类式 lambda ──────

internal class AddHostButtonItem(
    private val viewModel: HostViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed on viewModel, so recomposition reuses the same click lambda until the view model
        // changes.
        val onClick = remember(viewModel) { { viewModel.showAddDialog() } }
        AddHostButton(onClick)
    }
}
