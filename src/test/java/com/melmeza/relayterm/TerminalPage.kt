/*
 * Drives the app's terminal screen in Robolectric tests without evaluating any page script.
 * TerminalPage is built from a running MainActivity: it finds the composed WebView and wraps the
 * view model's jsExecutor so every script is logged. It then fires onPageFinished and reaches the
 * registered bridge through the WebView shadow. type feeds input through that bridge, and output
 * rebuilds a terminal's text from the logged writeOutput calls. The two rule extensions log in
 * through the UI before constructing the page, because the constructor needs the WebView and an
 * executor to exist already.
 */
package com.melmeza.relayterm

import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.melmeza.relayterm.ui.screens.TerminalJsBridge
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModel
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric's WebView stands for terminal.html: the JS the view model evaluates is recorded (the
 * app's own executor still runs it), page-finished is played, and the page's calls go to the same
 * AndroidBridge object the app registered.
 */
internal class TerminalPage(activity: MainActivity) {
    /**
     * Scoped to the activity, so this is whichever TerminalViewModel that activity's
     * ViewModelStore holds; it is created here only if there is none yet.
     */
    val viewModel: TerminalViewModel = ViewModelProvider(activity)[TerminalViewModel::class.java]
    /**
     * The !! makes the constructor throw a NullPointerException when the view tree holds no
     * WebView yet.
     */
    private val webView: WebView = findWebView(activity.window.decorView)!!
    /**
     * A copy-on-write list lets output() iterate over the log while further scripts are being
     * appended, without a ConcurrentModificationException.
     */
    val js = CopyOnWriteArrayList<String>()
    /**
     * Looked up on every access, so it is whatever object is registered under that name at that
     * moment; the cast throws if it is not a TerminalJsBridge.
     */
    val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as TerminalJsBridge

    init {
        // Captures the executor the app installed before replacing it. The !! throws if the view
        // model has none yet, so construction must follow the app's own page setup.
        val appExecutor = viewModel.jsExecutor!!
        // Each script is logged before it is forwarded, so js holds scripts in the order they were
        // handed to the executor, including those that onPageFinished triggers just below.
        viewModel.jsExecutor = { js.add(it); appExecutor(it) }
        // terminal.html has been asked for; play its page-finished callback
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Read from the current uiState on every access, so callers polling it see new tabs and ready
     * flags as they arrive.
     */
    val tabs get() = viewModel.uiState.value.tabs

    /** What the page would type: text goes to AndroidBridge.onTermInput as base64. */
    fun type(ptyId: Int, text: String) = bridge.onTermInput(Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP), ptyId)

    /** Everything written to that terminal so far, decoded. */
    fun output(ptyId: Int): String = js.filter { it.startsWith("writeOutput('") && it.endsWith("',$ptyId)") }
        .joinToString("") { String(Base64.decode(it.substringAfter("'").substringBefore("'"), Base64.DEFAULT)) }

    /**
     * Depth-first over the tree in child order, returning the first WebView found, or null when no
     * descendant is one.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}

/** Logs in; from then on the terminal (and its WebView) is composed. */
internal fun AndroidComposeTestRule<*, MainActivity>.loginAndLoadThePage(): TerminalPage {
    login()
    // Construction waits for this text so that the activity has composed past login before the
    // constructor searches for the WebView.
    waitForText("在线 Agent (1)")
    return TerminalPage(activity)
}

/** Logs in, taps the stand-in's agent, fills the connect dialog and waits for the first tab to be ready. */
internal fun AndroidComposeTestRule<*, MainActivity>.connect(
    cwd: String? = null,
    env: Pair<String, String>? = null,
    waitReady: Boolean = true,
): TerminalPage {
    val page = loginAndLoadThePage()
    val stub = TestRelay.stub
    // The agent's row label is the relay's os and the first eight characters of its machineId; for
    // example, os "linux" and machineId "stub-1a2b3c4d" give "linux · stub-1a2".
    onNodeWithText("${stub.os} · ${stub.machineId.take(8)}").performClick()
    waitForText("连接终端")
    // Only when a cwd is given is the working-directory field replaced; otherwise the dialog
    // submits whatever that field already holds.
    if (cwd != null) onNodeWithText("工作目录 (options.cwd)").performTextReplacement(cwd)
    // Adds exactly one variable row: the section is opened, one row is added, and its KEY and
    // value fields are typed into.
    if (env != null) {
        onNodeWithText("环境变量").performClick()
        onNodeWithText("➕ add variable").performClick()
        onNodeWithText("KEY").performTextInput(env.first)
        onNodeWithText("value").performTextInput(env.second)
    }
    onNodeWithText("连接").performClick()
    // With waitReady the call returns only after the first tab reports ready, within waitFor's
    // default 15 s. With false it returns straight after the tap, so the caller can observe the
    // tab before it is ready.
    if (waitReady) waitFor { page.tabs.firstOrNull()?.ready == true }
    return page
}
