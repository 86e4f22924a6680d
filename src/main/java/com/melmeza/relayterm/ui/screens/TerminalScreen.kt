/*
 * Renders a terminal screen: a header showing round-trip time, an optional tab bar, a WebView
 * hosting terminal.html, and a two-row virtual key bar. UI state flows from the view model's
 * uiState into the header and tab bar, while tab taps and the add button call back into the view
 * model. Virtual keys go through sendKey, which applies the one-shot Ctrl/Alt modifiers,
 * Base64-encodes the UTF-8 bytes and hands them to the view model. In the other direction, the
 * view model runs JavaScript in the page through the jsExecutor set when the WebView is created,
 * and the page calls Kotlin through the AndroidBridge interface.
 */
package com.melmeza.relayterm.ui.screens

import android.util.Base64
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.melmeza.relayterm.ui.components.Header
import com.melmeza.relayterm.ui.theme.Accent
import com.melmeza.relayterm.ui.theme.BgPanel
import com.melmeza.relayterm.ui.theme.BgTerminal
import com.melmeza.relayterm.ui.theme.Success
import com.melmeza.relayterm.ui.theme.TextMain
import com.melmeza.relayterm.ui.theme.TextSecondary
import com.melmeza.relayterm.ui.viewmodel.TerminalUiState
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModel

@Composable
fun TerminalScreen(
    viewModel: TerminalViewModel,
    title: String = "Terminal",
    onBackClick: () -> Unit,
    onAddTab: (() -> Unit)? = null,
) {
    // Every new uiState emission recomposes the header, tab bar and key bar; the WebView itself is
    // created only once by its factory.
    val state by viewModel.uiState.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(BgTerminal)) {
        // The latency label appears only for a positive rttMs, so a value of 0 hides it.
        Header(title, onBackClick, trailing = {
            if (state.rttMs > 0) {
                Text(
                    "${state.rttMs}ms",
                    modifier = Modifier.padding(end = 8.dp),
                    color = Success,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        })

        // 多标签页栏
        if (state.tabs.isNotEmpty()) {
            // When the caller passes no onAddTab, the plus button falls back to asking the view
            // model for a new PTY.
            TerminalTabBar(
                state = state,
                onSwitch = { viewModel.switchTab(it) },
                onClose = { viewModel.closeTab(it) },
                onAdd = onAddTab ?: { viewModel.createPty() },
            )
        }

        // weight(1f) gives the WebView all the height left between the tab bar above and the key
        // bar below.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            TerminalWebView(viewModel)
        }

        VirtualKeyBar(viewModel)
    }
}

@Composable
private fun VirtualKeyBar(model: TerminalViewModel) {
    // 状态：Ctrl/Alt/Shift 修饰键
    val ctrl = remember { mutableStateOf(false) }
    // All three flags live only in this composable, so leaving the screen resets them to off.
    val alt = remember { mutableStateOf(false) }
    val shift = remember { mutableStateOf(false) }

    val barBg = Color(0xFF1A1A1A)
    val keyBg = Color(0xFF2D2D2D)
    val keyText = TextMain
    val activeBg = Accent

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(barBg)
            .padding(horizontal = 4.dp, vertical = 3.dp),
    ) {
        // 第一行：Esc Tab Ctrl Alt Shift ↑ ↵
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Because ESC is a single character, a pending Alt turns this key into ESC ESC.
            VKey("ESC", keyBg, keyText, Modifier.weight(1f)) {
                sendKey(model, ctrl, alt, shift, "\u001b") // ESC
            }
            VKey("TAB", keyBg, keyText, Modifier.weight(1f)) {
                sendKey(model, ctrl, alt, shift, "\t")
            }
            // Modifier keys only toggle their flag and send nothing; the next key sent uses the
            // flag and then clears it.
            VKey(
                "CTRL",
                if (ctrl.value) activeBg else keyBg,
                if (ctrl.value) Color.White else keyText,
                Modifier.weight(1f),
            ) {
                ctrl.value = !ctrl.value
            }
            VKey(
                "ALT",
                if (alt.value) activeBg else keyBg,
                if (alt.value) Color.White else keyText,
                Modifier.weight(1f),
            ) { alt.value = !alt.value }
            VKey(
                "SHIFT",
                if (shift.value) activeBg else keyBg,
                if (shift.value) Color.White else keyText,
                Modifier.weight(1f),
            ) { shift.value = !shift.value }
            // 方向键
            VKey("▲", keyBg, keyText, Modifier.weight(0.8f)) {
                // This key sends a multi-character escape sequence, so sendKey passes it through
                // unchanged even when Alt or Ctrl is set.
                sendKey(model, ctrl, alt, shift, "\u001b[A") // Up
            }
            // Enter sends a carriage return rather than a line feed, and its key is drawn a little
            // wider than the others.
            VKey("⏎", Color(0xFF333333), Success, Modifier.weight(1.2f)) {
                sendKey(model, ctrl, alt, shift, "\r")
            }
        }

        Spacer(Modifier.height(3.dp))

        // 第二行：快捷操作键
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // These shortcut keys send their control byte directly, for example 0x03 for C-c, so
            // they need no Ctrl modifier; a pending Alt still prefixes ESC.
            VKey("C-c", keyBg, keyText, Modifier.weight(1f)) {
                sendKey(model, ctrl, alt, shift, "\u0003") // Ctrl+C
            }
            VKey("C-d", keyBg, keyText, Modifier.weight(1f)) {
                sendKey(model, ctrl, alt, shift, "\u0004") // Ctrl+D
            }
            VKey("C-z", keyBg, keyText, Modifier.weight(1f)) {
                sendKey(model, ctrl, alt, shift, "\u001A") // Ctrl+Z
            }
            VKey("⌫", keyBg, keyText, Modifier.weight(1f)) {
                // Backspace sends DEL (0x7F), not BS (0x08).
                sendKey(model, ctrl, alt, shift, "\u007F") // DEL
            }
            VKey("◀", keyBg, keyText, Modifier.weight(1f)) {
                sendKey(model, ctrl, alt, shift, "\u001B[D") // Left
            }
            VKey("▼", keyBg, keyText, Modifier.weight(1f)) {
                sendKey(model, ctrl, alt, shift, "\u001B[B") // Down
            }
            VKey("▶", keyBg, keyText, Modifier.weight(1f)) {
                sendKey(model, ctrl, alt, shift, "\u001B[C") // Right
            }
        }
    }
}

/**
 * Converts a key into bytes for the terminal, taking the current modifier flags into account. If
 * Ctrl is set and the key is a single lowercase letter, Ctrl takes precedence over Alt. Shift only
 * changes the key's highlight, and the bytes sent do not depend on it.
 */
private fun sendKey(
    model: TerminalViewModel,
    ctrl: MutableState<Boolean>,
    alt: MutableState<Boolean>,
    shift: MutableState<Boolean>,
    key: String,
) {
    var data = key
    // Ctrl+A-Z -> 0x01-0x1A
    if (ctrl.value && key.length == 1 && key[0] in 'a'..'z') {
        // Example: with Ctrl on, "c" gives 'c' - 'a' + 1 = 3, so 0x03 is sent. None of the keys on
        // this bar is a lowercase letter, so those keys skip this branch.
        data = (key[0] - 'a' + 1).toChar().toString()
    } else if (alt.value && key.length == 1) {
        // Alt等效于ESC前缀
        data = "\u001b" + key
    }
    // 发送
    val bytes = data.toByteArray(Charsets.UTF_8)
    // NO_WRAP keeps the Base64 text on one line, with no trailing newline.
    val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    // Modifiers are cleared after every send, even if they did not change the data.
    model.onTermInputFromVirtualKey(b64)

    // 发送后自动释放修饰键（一次性模式）
    ctrl.value = false
    alt.value = false
    shift.value = false
}

@Composable
private fun VKey(
    label: String,
    background: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The whole 36dp box is clickable, not only the text.
    Box(
        modifier
            .height(36.dp)
            .background(background, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Labels of at most two characters, such as "▲" or "⌫", use 14sp; longer ones, such as
        // "ESC" or "C-c", use 11sp.
        Text(
            label,
            color = textColor,
            fontSize = if (label.length <= 2) 14.sp else 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

@Composable
private fun TerminalTabBar(
    state: TerminalUiState,
    onSwitch: (Int) -> Unit,
    onClose: (Int) -> Unit,
    onAdd: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BgPanel)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weighted LazyRow scrolls its tabs, which keeps the plus button pinned at the right
        // end.
        LazyRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Items are keyed by each tab's ptyId, so each item's composition stays with its PTY
            // when tabs are closed or reordered, not with its index.
            items(state.tabs.size, key = TerminalTabKey({ _, tab -> tab.ptyId }, state.tabs), contentType = TerminalTabContentType(state.tabs)) {
                // TerminalTabItem returns a function, which is called with the item scope and the
                // index of the tab.
                TerminalTabItem(state.tabs, state, onSwitch, onClose)(this, it)
            }
        }
        IconButton(onClick = onAdd, modifier = Modifier.size(28.dp)) {
            // 手绘"+"图标
            Canvas(modifier = Modifier.size(16.dp)) {
                val color = TextSecondary
                // For the 16dp canvas, half is 8dp, and each stroke runs from 2dp to 14dp through
                // the centre.
                val half = size.minDimension / 2f
                val pad = 2.dp.toPx()
                val stroke = 1.8.dp.toPx()
                drawLine(color, Offset(pad, half), Offset(size.minDimension - pad, half), strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(half, pad), Offset(half, size.minDimension - pad), strokeWidth = stroke, cap = StrokeCap.Round)
            }
        }
    }
}

@Composable
private fun TerminalWebView(model: TerminalViewModel) {
    val context = LocalContext.current

    // When the view leaves composition, the executor is cleared and the page is no longer ready.
    // Later JS calls from the view model are then queued instead of reaching a detached WebView.
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so it runs once when the view enters composition and is
        // disposed when it leaves.
        TerminalWebViewDisposable(model)
    }

    AndroidView(
        factory = {
            WebView(context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // terminal.html relies on JavaScript, so the page and the bridge need it enabled.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                // A textZoom of 100 stops the system font scale from resizing the terminal text.
                settings.textZoom = 100
                // The WebView is painted with the same background as the Compose column, so the
                // area stays the same colour before the page renders.
                setBackgroundColor(BgTerminal.toArgb())

                webChromeClient = WebChromeClient()
                // onPageFinished fires after terminal.html has loaded. The executor is installed
                // in this block, before loadUrl, so JS sent from the ready handler has a target.
                webViewClient = TerminalWebViewClient(model)

                // 注入桥接接口（JS -> Kotlin）
                // The WebView calls the bridge on its own background thread, not the main thread.
                // Calls back into the page go through the executor set below, which posts to
                // the view's thread because evaluateJavascript must run there.
                addJavascriptInterface(TerminalJsBridge(model), "AndroidBridge")

                // 设置 JS 执行器
                model.jsExecutor = { js ->
                    post { evaluateJavascript(js, null) }
                }

                // 加载本地终端 HTML
                loadUrl("file:///android_asset/terminal.html")
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
