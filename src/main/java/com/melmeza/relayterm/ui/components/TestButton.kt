/*
 * Provides two independent composables for a test action: a small translucent circular button that
 * forwards taps to its onClick, and a dialog that shows a result text with pass or fail styling
 * chosen by a single flag. The dialog closes through onDismiss, either from its close button or
 * from the dialog's own dismiss request.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.melmeza.relayterm.ui.theme.Accent
import com.melmeza.relayterm.ui.theme.Danger
import com.melmeza.relayterm.ui.theme.Success

@Composable
private fun confirmLabel(): @Composable RowScope.() -> Unit = { Text("确定") }

/**
 * 圆形测试按钮
 */
@Composable
fun TestButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, then a fixed 40dp size. Because alpha follows background
    // in the chain, the 50% alpha dims the letter but not the circle fill, which keeps its own 0.3
    // alpha.
    Box(
        modifier = modifier
            .size(40.dp)
            .background(
                color = Accent.copy(alpha = 0.3f),
                shape = CircleShape
            )
            .clickable(onClick = onClick)
            .alpha(0.5f),  // 半透明
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "T",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * 测试结果弹窗
 */
@Composable
fun TestResultOverlay(
    result: String,
    isSuccess: Boolean,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        // isSuccess picks the background here and the title text and color below, so one flag
        // drives all the pass/fail styling.
        Column(
            modifier = Modifier
                .background(
                    color = if (isSuccess) Color(0xFF1E3A2F) else Color(0xFF3A1E1E),
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (isSuccess) "✅ 测试通过" else "❌ 测试失败",
                color = if (isSuccess) Success else Danger,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            // A spacer with only vertical padding has no content height, so 12dp above and 12dp
            // below yield a 24dp gap.
            Spacer(modifier = Modifier.padding(vertical = 12.dp))

            Text(
                text = result,
                color = Color.White,
                fontSize = 14.sp
            )

            // The same padding approach puts 16dp on each side, giving 32dp between the result
            // text and the close button.
            Spacer(modifier = Modifier.padding(vertical = 16.dp))

            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Accent
                )
            ) {
                Text("关闭")
            }
        }
    }
}
