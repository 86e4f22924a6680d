/*
 * Holds the server address, user name and password in local remembered state and hands them to
 * onLogin when the button is pressed. The caller performs the login and feeds back isLoggingIn and
 * loginError. Address and user name are trimmed before the call, while the password is passed
 * unchanged.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeza.relayterm.ui.components.dialogFieldColors
import com.melmeza.relayterm.ui.theme.Danger

/**
 * 管理员登录：服务器地址、用户名、密码。登录中按钮显示进度且不可再点。
 */
@Composable
fun LoginScreen(
    onLogin: (addr: String, user: String, pass: String) -> Unit,
    isLoggingIn: Boolean,
    loginError: String?,
) {
    // remember keeps the three fields across recompositions but not across configuration changes
    // or leaving the screen. When it is lost, the address returns to this initial value and the
    // other two fields return to empty.
    var addr by remember { mutableStateOf("203.0.113.10:9090") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }

    // safeDrawingPadding is applied before the 24 dp padding, so content first clears system bars
    // and cutouts and is then inset further. spacedBy with CenterVertically puts 12 dp between
    // items and centres the group.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("RelayTerm", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = addr, onValueChange = { addr = it }, label = { Text("服务器地址") },
            singleLine = true, colors = dialogFieldColors(), modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = user, onValueChange = { user = it }, label = { Text("用户名") },
            singleLine = true, colors = dialogFieldColors(), modifier = Modifier.fillMaxWidth(),
        )
        // PasswordVisualTransformation only masks what is drawn; pass still holds the plain text.
        OutlinedTextField(
            value = pass, onValueChange = { pass = it }, label = { Text("密码") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            colors = dialogFieldColors(), modifier = Modifier.fillMaxWidth(),
        )
        // Both null and empty errors hide this line.
        if (!loginError.isNullOrEmpty()) {
            Text(loginError, color = Danger, fontSize = 13.sp)
        }
        // While isLoggingIn is true, the button is disabled and shows a spinner instead of its
        // label, so no second submit starts until the caller clears the flag. Empty fields are not
        // checked here.
        Button(
            onClick = { onLogin(addr.trim(), user.trim(), pass) },
            enabled = !isLoggingIn,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (isLoggingIn) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("登录")
            }
        }
    }
}
