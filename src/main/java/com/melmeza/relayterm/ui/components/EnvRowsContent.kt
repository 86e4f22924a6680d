/*
 * Edits a list of key/value pairs that lives in a caller-owned MutableState, next to a
 * caller-owned flag for the preset menu. Because both states sit outside this class, the rows
 * survive while the content is hidden and shown again. The caller reads the finished list from the
 * same state. invoke draws one row per pair, then an add button and a presets menu. Every action
 * assigns a whole new list rather than changing the old one.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Environment-variable editor (key/value rows, add button and preset menu) shown inside the
// AnimatedVisibility blocks of NewSessionDialog and the agent ConnectDialog.
internal class EnvRowsContent(
    private val envRowsState: MutableState<List<Pair<String, String>>>,
    private val showPresetMenuState: MutableState<Boolean>,
) {
    /**
     * invoke lets the caller write EnvRowsContent(rows, menu)(this) inside an AnimatedVisibility
     * lambda. Reading envRowsState.value and showPresetMenuState.value here subscribes this
     * composable to both states, so any assignment to either one recomposes it.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The pair rows come first, followed by one control row. With an empty list, only the add
        // and presets buttons appear.
        Column {
                        // Each edit builds a new list and assigns it to the state, because
                        // changing the held list in place would not trigger recomposition. The
                        // index i comes from the current composition and addresses the row by
                        // position.
                        envRowsState.value.forEachIndexed { i, (key, value) ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Weights 1 and 1.5 split the width left after the spacer and the
                                // delete button 40/60 between key and value.
                                OutlinedTextField(
                                    value = key,
                                    onValueChange = { k ->
                                        envRowsState.value = envRowsState.value.toMutableList().also { it[i] = k to it[i].second }
                                    },
                                    placeholder = { Text("KEY") },
                                    singleLine = true,
                                    textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                                    colors = dialogFieldColors(),
                                    shape = RoundedCornerShape(6.dp),
                                    modifier = Modifier.weight(1f).height(48.dp),
                                )
                                Spacer(Modifier.width(4.dp))
                                // The value edit reads the key from it[i].first in the fresh copy,
                                // not from the destructured key of this composition. A key typed
                                // just before is therefore kept. The key edit does the same with
                                // it[i].second. Both fields are single-line and fixed at 48 dp, so
                                // long text scrolls inside the field instead of growing the row.
                                OutlinedTextField(
                                    value = value,
                                    onValueChange = { v ->
                                        envRowsState.value = envRowsState.value.toMutableList().also { it[i] = it[i].first to v }
                                    },
                                    placeholder = { Text("value") },
                                    singleLine = true,
                                    textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                                    colors = dialogFieldColors(),
                                    shape = RoundedCornerShape(6.dp),
                                    modifier = Modifier.weight(1.5f).height(48.dp),
                                )
                                // removeAt shifts every later row up by one. Their fields take on
                                // the next row's index only when this list recomposes.
                                IconButton(
                                    onClick = { envRowsState.value = envRowsState.value.toMutableList().also { it.removeAt(i) } },
                                    modifier = Modifier.size(28.dp),
                                ) { Text("✕", style = MaterialTheme.typography.labelSmall) }
                            }
                        }
                        // Both buttons are 32 dp high with reduced content padding, and spacedBy
                        // puts 8 dp between them. This keeps the control row compact under the
                        // text fields.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // This appends an empty pair without checking for duplicates, so
                            // repeated taps add several rows with the key "". A later preset pick
                            // merges them into one.
                            OutlinedButton(
                                onClick = { envRowsState.value = envRowsState.value + ("" to "") },
                                modifier = Modifier.height(32.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            ) { Text("➕ add variable", style = MaterialTheme.typography.labelSmall) }
                            // DropdownMenu opens as a popup and takes no space in the Row. Only
                            // the presets button adds to the Row's width.
                            Box {
                                // Tapping only sets the shared flag to true. The menu reads that
                                // flag as expanded, so opening and closing go entirely through
                                // showPresetMenuState, which the caller can also reset.
                                OutlinedButton(
                                    onClick = { showPresetMenuState.value = true },
                                    modifier = Modifier.height(32.dp),
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                                ) { Text("▾ presets", style = MaterialTheme.typography.labelSmall) }
                                // The menu sits in the same Box as the presets button so it opens
                                // anchored to that button. The shared flag is cleared both on
                                // dismiss and after each pick.
                                DropdownMenu(
                                    expanded = showPresetMenuState.value,
                                    onDismissRequest = { showPresetMenuState.value = false },
                                ) {
                                    // distinctBy keeps the first pair for each key, so a key the
                                    // user already has keeps its value and only missing preset
                                    // keys are added. It also collapses any existing rows that
                                    // share a key, including several blank rows, whose keys are
                                    // all "".
                                    DropdownMenuItem(text = { Text("claude", style = MaterialTheme.typography.bodySmall) }, onClick = {
                                        envRowsState.value = (envRowsState.value + listOf(
                                            "ANTHROPIC_AUTH_TOKEN" to "YOUR_AUTH_TOKEN",
                                            "ANTHROPIC_BASE_URL" to "YOUR_ENDPOINT",
                                        )).distinctBy { it.first }
                                        showPresetMenuState.value = false
                                    })
                                    // Example: rows [("", ""), ("OPENAI_API_KEY", "k"), ("", "")]
                                    // plus this preset give [("", ""), ("OPENAI_API_KEY", "k")].
                                    // The user's value wins, and order follows the first
                                    // occurrence of each key.
                                    DropdownMenuItem(text = { Text("codex", style = MaterialTheme.typography.bodySmall) }, onClick = {
                                        envRowsState.value = (envRowsState.value + listOf(
                                            "OPENAI_API_KEY" to "YOUR_API_KEY",
                                        )).distinctBy { it.first }
                                        showPresetMenuState.value = false
                                    })
                                }
                            }
                        }
                    }
    }
}
