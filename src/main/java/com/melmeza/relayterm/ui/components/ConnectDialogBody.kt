/*
 * Builds the dialog that collects a pairing code, working directory and environment variables,
 * then hands them to onConnect. ConnectDialog creates every piece of form state with remember and
 * passes the same MutableState objects into ConnectDialogBody, so the confirm button and the
 * keyboard Done action read identical values. A blank code on confirm sets an error message that
 * the body shows at the top, and any edit to the code clears it. Environment rows with blank keys
 * are dropped before the list becomes a map, and the rows themselves are edited inside a
 * collapsible section delegated to EnvRowsContent.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import com.melmeza.relayterm.ui.theme.Danger

/**
 * 连接 Agent 对话框：配对码（Agent 已给出时只读）、工作目录（默认为 Agent 的 home）、环境变量。
 * modifier sets this form apart from the host/user ConnectDialog overload.
 */
@Composable
fun ConnectDialog(
    agentCode: String,
    agentHomeDir: String,
    machineId: String,
    os: String,
    onCancel: () -> Unit,
    onConnect: (code: String, cwd: String, env: Map<String, String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null means no message is shown; only the confirm button sets it, and only the code field's
    // onValueChange resets it.
    val errorState = remember { mutableStateOf<String?>(null) }
    // remember has no keys, so the initial agentCode is captured once and a later different
    // agentCode does not reset what the user typed.
    val codeState = remember { mutableStateOf(agentCode) }
    val cwdState = remember { mutableStateOf(agentHomeDir) }
    // Rows start empty; each pair is key then value, and the list may hold blank keys or repeated
    // keys until connect time.
    val envRowsState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val envExpandedState = remember { mutableStateOf(false) }
    // Not read here; it is only threaded through to EnvRowsContent together with the rows.
    val showPresetMenuState = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onCancel,
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Column {
                Text("连接终端", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                // The subtitle appears only for a non-blank machineId; os "linux" with id
                // "a1b2c3d4e5f6" renders "Linux · a1b2c3d4", and take(8) returns the whole id when
                // it is shorter.
                if (machineId.isNotBlank()) {
                    Text(
                        "${os.replaceFirstChar { it.uppercase(Locale.ROOT) }} · ${machineId.take(8)}",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        text = {
            ConnectDialogBody(
                agentCode, { code, cwd, env -> onConnect(code, cwd.orEmpty(), env) }, errorState, codeState,
                cwdState, envRowsState, envExpandedState, showPresetMenuState,
            )
        },
        confirmButton = {
            TextButton(onClick = {
                if (codeState.value.isBlank()) {
                    // onConnect is not called; the message is rendered by ConnectDialogBody
                    // because it reads errorState.
                    errorState.value = "请输入配对码"
                } else {
                    // toMap keeps the last value for a repeated key, so [("A","1"),("A","2")]
                    // becomes {A=2}; the code is passed untrimmed.
                    onConnect(codeState.value, cwdState.value, envRowsState.value.filter { it.first.isNotBlank() }.toMap())
                }
            }) { Text("连接") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        },
    )
}

/** 连接对话框主体区：配对码/工作目录/环境变量三段式输入 */
@Composable
private fun ConnectDialogBody(
    agentCode: String,
    onConnect: (code: String, cwd: String?, env: Map<String, String>) -> Unit,
    errorState: MutableState<String?>,
    codeState: MutableState<String>,
    cwdState: MutableState<String>,
    envRowsState: MutableState<List<Pair<String, String>>>,
    envExpandedState: MutableState<Boolean>,
    showPresetMenuState: MutableState<Boolean>,
) {
    // Reading .value here subscribes this composable, so it recomposes when any of these states
    // change.
    val code = codeState.value
    val cwd = cwdState.value
    val error = errorState.value
    // A code supplied by the agent makes the field readOnly, so the prefilled code cannot be
    // edited.
    val isCodeFixed = agentCode.isNotBlank()

    // Scrolls so a long list of environment rows stays reachable inside the dialog's bounded
    // height.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (error != null) {
            Text(error, color = Danger, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp))
        }

        // 配对码输入
        OutlinedTextField(
            value = code,
            onValueChange = {
                codeState.value = it
                errorState.value = null
            },
            label = { Text("配对码 (6-8位数字)") },
            placeholder = { Text("123 456", fontFamily = FontFamily.Monospace) },
            singleLine = true,
            readOnly = isCodeFixed,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            colors = dialogFieldColors(),
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(12.dp))

        // 工作目录输入
        OutlinedTextField(
            value = cwd,
            onValueChange = { cwdState.value = it },
            label = { Text("工作目录 (options.cwd)") },
            placeholder = { Text("~/workspace/project", fontFamily = FontFamily.Monospace) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                // Enter 直接连接
                if (codeState.value.isNotBlank()) {
                    // Uses the same blank-key filter as the confirm button, so Enter and the
                    // button send the same map.
                    val envMap = envRowsState.value.filter { it.first.isNotBlank() }.toMap()
                    // Unlike the confirm button, a blank code makes Done do nothing and sets no
                    // error; the non-null cwd passes through the orEmpty wrapper unchanged.
                    onConnect(codeState.value, cwdState.value, envMap)
                }
            }),
            colors = dialogFieldColors(),
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(12.dp))

        // 环境变量折叠区
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { envExpandedState.value = !envExpandedState.value }
                .padding(vertical = 4.dp),
        ) {
            // No content description because the adjacent text labels the row.
            Icon(
                imageVector = if (envExpandedState.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = "环境变量",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The count includes rows whose key is blank, which connecting later discards, so
            // three rows with one blank key show "(3)" but send two variables.
            if (envRowsState.value.isNotEmpty()) {
                Text(
                    text = " (${envRowsState.value.size})",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // 环境变量展开内容
        AnimatedVisibility(visible = envExpandedState.value) {
            // EnvRowsContent's result is invoked with this AnimatedVisibility scope as its
            // argument; the rows are composed only while the section is expanded or animating.
            EnvRowsContent(envRowsState, showPresetMenuState)(this)
        }
    }
}
