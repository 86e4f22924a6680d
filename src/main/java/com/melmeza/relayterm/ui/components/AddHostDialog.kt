/*
 * Shows a modal dialog that gathers a host name, a server address and an agent code, and hands all
 * three to the caller when Save is tapped. Each value is kept in state remembered inside the
 * dialog. Nothing is trimmed or checked here, so the caller gets exactly what was typed.
 * Validation feedback comes back through errorMessage, which shows above the fields on the next
 * recomposition while the typed text stays in place. All three inputs share one private helper
 * that makes them single-line and sets the same theme colours.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeza.relayterm.ui.theme.Danger

/**
 * 新增 Agent 主机弹窗。
 * - hostName：主机名称。
 * - serverAddress：RelayTerm 服务器的 `host:port`。
 * - agentCode：Agent 显示的 6 位识别码。
 *
 * - errorMessage: 非空时以红色提示展示
 * - onConfirm: (hostName, serverAddress, agentCode) -> Unit
 */
@Composable
fun AddHostDialog(
    onDismiss: () -> Unit,
    onConfirm: (hostName: String, serverAddress: String, agentCode: String) -> Unit,
    errorMessage: String? = null,
) {
    // Because the values are remembered, they survive the recomposition caused by a new
    // errorMessage. They are discarded when the dialog leaves composition, so reopening it starts
    // from the initial values.
    var hostName by remember { mutableStateOf("") }
    // Unlike the other two fields, the server field starts with a prefilled value, so the user can
    // save without typing an address.
    var serverAddress by remember { mutableStateOf("203.0.113.10:9090") }
    var agentCode by remember { mutableStateOf("") }

    // Tapping outside the dialog or pressing back calls onDismiss, the same as Cancel. The dialog
    // never hides itself; the caller must stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Text(
                text = "新增 Agent 主机",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                // A null message hides the line entirely. An empty string still adds an empty row
                // with its bottom padding.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage,
                        color = Danger,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }

                // ImeAction.Next on the first two fields only picks the key shown on the keyboard,
                // because the helper sets no keyboard actions.
                DialogTextField(
                    value = hostName,
                    onValueChange = { hostName = it },
                    label = "名称",
                    placeholder = "例如：Mac Studio",
                    imeAction = ImeAction.Next,
                )

                Spacer(modifier = Modifier.height(12.dp))

                DialogTextField(
                    value = serverAddress,
                    onValueChange = { serverAddress = it },
                    label = "RelayTerm 服务器",
                    placeholder = "10.0.2.2:9090 (模拟器) 或 192.168.x.x:9090 (真机)",
                    imeAction = ImeAction.Next,
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Done on the last field does not submit the form. Only the Save button calls
                // onConfirm.
                DialogTextField(
                    value = agentCode,
                    onValueChange = { agentCode = it },
                    label = "Agent 识别码",
                    placeholder = "Agent 显示的6位数字，如：123456",
                    imeAction = ImeAction.Done,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(hostName, serverAddress, agentCode) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                ),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(6.dp),
            ) {
                // Save passes the current values in the order name, address, code, even when they
                // are empty. The dialog stays on screen until the caller removes it, for example
                // after showing an error.
                Text(text = "保存", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel shares onDismiss with outside taps, so the typed values are lost once the
                // caller removes the dialog.
                Text(text = "取消", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}

/**
 * Each field is one full-width line with theme colours; singleLine keeps newlines out of the
 * values passed to onConfirm.
 */
@Composable
private fun DialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    imeAction: ImeAction,
) {
    // The placeholder is drawn at reduced alpha and only while the field is empty. The label stays
    // visible as the field's caption.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(text = label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        placeholder = {
            Text(
                text = placeholder,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            )
        },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = MaterialTheme.colorScheme.background,
            unfocusedContainerColor = MaterialTheme.colorScheme.background,
        ),
    )
}
