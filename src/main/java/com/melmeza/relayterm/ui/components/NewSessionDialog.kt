/*
 * Shows a dialog for starting a session: the user edits a working directory and an optional list
 * of environment variable rows, then confirm checks the trimmed directory through the suspend
 * validatePath callback in a coroutine. Only when that check returns true is onCreate called with
 * the path and the variables whose names are not blank. Otherwise an error line appears above the
 * field and stays until the directory is edited. The confirm button is disabled while a check
 * runs, and the small private functions return composable lambdas used as labels and button
 * contents.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeza.relayterm.ui.theme.Danger
import kotlinx.coroutines.launch

/**
 * Returns a lambda with a RowScope receiver so it can be passed directly as a Button content slot.
 */
@Composable
private fun createButtonLabel(): @Composable RowScope.() -> Unit = { Text("新建话题会话") }

@Composable
private fun codexExecModeHint(): @Composable () -> Unit = { Text("Codex 一次性 exec 模式，多流 NDJSON 时间轴。") }

@Composable
private fun targetHostLabel(): @Composable () -> Unit = { Text("目标主机") }

@Composable
private fun agentLabel(): @Composable () -> Unit = { Text("Agent") }

@Composable
private fun nameLabel(): @Composable () -> Unit = { Text("名称") }

@Composable
private fun defaultLanguageLabel(): @Composable () -> Unit = { Text("默认语言") }

@Composable
private fun addButtonContent(): @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text("添加", fontSize = 12.sp)
}

@Composable
private fun importCommonVarsLabel(): @Composable RowScope.() -> Unit = { Text("导入常见变量", fontSize = 12.sp) }

/**
 * 新建会话对话框：目录（targetPath，为空时用 homeDir）与环境变量。创建前先用 validatePath 在 Agent 上确认目录存在。
 */
@Composable
fun NewSessionDialog(
    homeDir: String,
    targetPath: String,
    validatePath: suspend (String) -> Boolean,
    onCancel: () -> Unit,
    onCreate: (cwd: String, env: Map<String, String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts from targetPath and falls back to homeDir only when targetPath is exactly empty;
    // targetPath "" with homeDir "/home/u" gives "/home/u", while a blank " " is kept. Because the
    // value is remembered, it is not reset if either argument changes later.
    var cwd by remember { mutableStateOf(targetPath.ifEmpty { homeDir }) }
    var error by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }
    // Kept as the state object rather than a delegated value, so the same instance can be handed
    // to EnvRowsContent together with the preset-menu state.
    val envRowsState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val showPresetMenuState = remember { mutableStateOf(false) }
    var envExpanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onCancel,
        containerColor = MaterialTheme.colorScheme.surface,
        title = { Text("新建会话", fontSize = 18.sp, color = MaterialTheme.colorScheme.onSurface) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                error?.let { Text(it, color = Danger, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp)) }
                OutlinedTextField(
                    value = cwd,
                    onValueChange = { cwd = it; error = null },
                    label = { Text("工作目录") },
                    singleLine = true,
                    colors = dialogFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The count in the header includes rows with blank names, since blank rows are
                // only dropped at creation.
                TextButton(onClick = { envExpanded = !envExpanded }) {
                    Text("环境变量 (${envRowsState.value.size}) ${if (envExpanded) "▾" else "▸"}", fontSize = 13.sp)
                }
                AnimatedVisibility(visible = envExpanded) {
                    EnvRowsContent(envRowsState, showPresetMenuState)(this)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !checking,
                onClick = {
                    val path = cwd.trim()
                    scope.launch {
                        // Disables the confirm button for the whole suspend check, so a second tap
                        // cannot start a parallel validation.
                        checking = true
                        if (validatePath(path)) {
                            // Rows with a blank name are dropped, and toMap keeps the last value
                            // for a repeated name; rows ("A","1"), ("","x"), ("A","2") give {A=2}.
                            onCreate(path, envRowsState.value.filter { it.first.isNotBlank() }.toMap())
                        } else {
                            // Shown above the directory field and cleared by the next edit of it.
                            error = "目录不存在: $path"
                        }
                        // Runs after either branch, so the button is enabled again both after a
                        // failed check and after onCreate returns.
                        checking = false
                    }
                },
                content = createButtonLabel(),
            )
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        },
    )
}
