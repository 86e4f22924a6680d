package com.melmeza.relayterm.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets this lambda fill row-content slots such as a button's; the
 * receiverless lambdas below suit plain text slots.
 */
@Composable
private fun newSessionDialogLambda1(): @Composable RowScope.() -> Unit = { Text("新建话题会话") }

@Composable
private fun newSessionDialogLambda2(): @Composable () -> Unit = { Text("Codex 一次性 exec 模式，多流 NDJSON 时间轴。") }

@Composable
private fun newSessionDialogLambda3(): @Composable () -> Unit = { Text("目标主机") }

@Composable
private fun newSessionDialogLambda4(): @Composable () -> Unit = { Text("Agent") }

@Composable
private fun newSessionDialogLambda5(): @Composable () -> Unit = { Text("名称") }

@Composable
private fun newSessionDialogLambda6(): @Composable () -> Unit = { Text("默认语言") }

/**
 * The icon has no content description because the adjacent text already labels the control; the
 * 4dp spacer separates the 14dp icon from the 12sp text.
 */
@Composable
private fun newSessionDialogLambda7(): @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text("添加", fontSize = 12.sp)
}

@Composable
private fun newSessionDialogLambda8(): @Composable RowScope.() -> Unit = { Text("导入常见变量", fontSize = 12.sp) }
