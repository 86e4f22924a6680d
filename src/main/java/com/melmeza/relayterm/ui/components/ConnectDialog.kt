/*
 * Builds a Compose alert dialog that collects a remote host, a user name and optional extra
 * environment variables, then passes them to onConnect. All input lives in remembered state inside
 * ConnectDialog. The confirm button splits a user@host entry, checks the host, and calls onConnect
 * only when no error is left. Extra variables are added through a KEY=VALUE field and removed row
 * by row. They are sent as a map, so a later duplicate key replaces an earlier one.
 * dialogFieldColors gives every text field the same colours taken from the theme.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// 代理环境变量预设
val ENV_PRESETS: List<EnvPreset> = listOf(
    EnvPreset(
        "V2rayN 代理",
        mapOf("http_proxy" to "http://127.0.0.1:10808", "https_proxy" to "http://127.0.0.1:10808"),
    ),
    EnvPreset(
        "闪电猫代理",
        mapOf("http_proxy" to "http://127.0.0.1:7890", "https_proxy" to "http://127.0.0.1:7890"),
    ),
)

/** 远程目标只需 host/user（无需密码）；可选一组环境变量 */
@Composable
fun ConnectDialog(
    host: String = "",
    user: String = "",
    machineId: String = "",
    os: String = "",
    onDismiss: () -> Unit,
    onConnect: (host: String, user: String, env: Map<String, String>) -> Unit,
) {
    // remember has no key here, so the parameter is read only on first composition, and later
    // changes to host or user do not reset what the user typed.
    var hostInput by remember { mutableStateOf(host) }
    var userInput by remember { mutableStateOf(user) }
    // Host checking and KEY=VALUE parsing share this one message slot, and typing in any field
    // clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // Collapsing only hides the rows; extraEnv keeps its entries and still shows its count on the
    // toggle.
    var envExpanded by remember { mutableStateOf(false) }
    // 可选增量环境（代理预设 + 自定义 KEY=VALUE）
    var extraEnv by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Switches between the "+ 添加自定义" button and the KEY=VALUE field; a successful add switches it
    // back to false.
    var showCustomEnv by remember { mutableStateOf(false) }
    // background 从 MaterialTheme 直读（随主题切换实时换色）
    val background = MaterialTheme.colorScheme.surface

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = background,
        confirmButton = {
            TextButton(onClick = {
                // 主机栏填 user@host 时拆出用户名
                val atIndex = hostInput.indexOf('@')
                if (atIndex > 0) {
                    userInput = hostInput.substring(0, atIndex).trim()
                    hostInput = hostInput.substring(atIndex + 1).trim()
                }
                error = when {
                    hostInput.isBlank() -> "主机不能为空"
                    // Catches what the split left behind, e.g. "a@b@c" leaves host "b@c", and "@h"
                    // is never split at all.
                    hostInput.contains("@") -> "格式需为 user@host"
                    else -> null
                }
                if (error == null) {
                    // toMap keeps the last value for a repeated key; the user may be empty when
                    // neither field supplied one.
                    onConnect(hostInput.trim(), userInput.trim(), extraEnv.toMap())
                }
            }) { Text("连接") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        },
        title = {
            // 有 machineId 带出机器副标题（os + 短 id）；无则纯标题
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("连接终端", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                // The subtitle appears only for a non-blank machineId; an empty os still renders
                // as " · id".
                if (machineId.isNotBlank()) {
                    // os 首字母大写显示
                    val osLabel = os.replaceFirstChar { it.uppercase(Locale.ROOT) }
                    // take(8) shortens "a1b2c3d4e5" to "a1b2c3d4", and shorter ids are shown
                    // whole.
                    Text(
                        "${osLabel} · ${machineId.take(8)}",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // 已从外部给定主机时隐藏输入框；host 空 → 显示主机/用户名输入框
                if (host.isEmpty()) {
                    // Shown only when no host was passed in; otherwise hostInput and userInput
                    // keep the parameter values and cannot be edited.
                    OutlinedTextField(
                        value = hostInput, onValueChange = { hostInput = it; error = null },
                        label = { Text("主机（host 或 user@host）") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth(), colors = dialogFieldColors(),
                    )
                    OutlinedTextField(
                        value = userInput, onValueChange = { userInput = it; error = null },
                        label = { Text("用户名（主机给 user@host 时留空）") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth(), colors = dialogFieldColors(),
                    )
                }
                // 环境变量 = 仅额外增量；点击展开/折叠
                TextButton(onClick = { envExpanded = !envExpanded }) {
                    // The count is the number of rows, which can be larger than the map sent to
                    // onConnect when keys repeat.
                    Text(
                        "环境变量(${extraEnv.size}) ${if (envExpanded) "▾" else "▸"}",
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (envExpanded) {
                    // 每行可单独删除(×)
                    extraEnv.forEachIndexed { index, (key, value) ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) takes the spare width, so the × button stays at the row's
                            // end.
                            Text("$key=$value", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                            // Removes by position, so an identical row elsewhere is kept.
                            TextButton(onClick = { extraEnv = extraEnv.filterIndexed { i, _ -> i != index } }) { Text("×") }
                        }
                    }
                    if (showCustomEnv) {
                        // This state is remembered inside the conditional, so hiding the field,
                        // for example by collapsing the section, throws away the unfinished text.
                        var customKv by remember { mutableStateOf("") }
                        OutlinedTextField(
                            value = customKv, onValueChange = { customKv = it; error = null },
                            label = { Text("KEY=VALUE") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth(), colors = dialogFieldColors(),
                        )
                        // Splits at the first '=', so "A=b=c" gives key "A" and value "b=c", and
                        // "A=" gives an empty value; eq > 0 rejects text with no '=' or with '='
                        // first.
                        TextButton(onClick = {
                            val eq = customKv.indexOf('=')
                            if (eq > 0) {
                                extraEnv = extraEnv + (customKv.substring(0, eq).trim() to customKv.substring(eq + 1).trim())
                                customKv = ""
                                showCustomEnv = false
                            } else {
                                // This error does not block connecting, because the confirm button
                                // works out error again from the host alone.
                                error = "格式需为 KEY=VALUE"
                            }
                        }) { Text("添加") }
                    } else {
                        TextButton(onClick = { showCustomEnv = true }) { Text("+ 添加自定义") }
                    }
                }
                // 错误提示
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
        },
    )
}

// 对话框输入框统一配色，跟随当前主题
@Composable
internal fun dialogFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MaterialTheme.colorScheme.onSurface,
    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
    focusedContainerColor = MaterialTheme.colorScheme.background,
    unfocusedContainerColor = MaterialTheme.colorScheme.background,
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
)
