package com.melmeza.relayterm

import android.app.Activity
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
internal class TerminalPage(activity: Activity) {
    val viewModel: TerminalViewModel = ViewModelProvider(activity as androidx.activity.ComponentActivity)[TerminalViewModel::class.java]
    private val webView: WebView = findWebView(activity.window.decorView)!!
    val js = CopyOnWriteArrayList<String>()
    val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as TerminalJsBridge

    init {
        val appExecutor = viewModel.jsExecutor!!
        viewModel.jsExecutor = { js.add(it); appExecutor(it) }
        // terminal.html has been asked for; play its page-finished callback
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    }

    /** What the page would type: text goes to AndroidBridge.onTermInput as base64. */
    fun type(ptyId: Int, text: String) = bridge.onTermInput(Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP), ptyId)

    /** Everything written to that terminal so far, decoded. */
    fun output(ptyId: Int): String = js.filter { it.startsWith("writeOutput('") && it.endsWith("',$ptyId)") }
        .joinToString("") { String(Base64.decode(it.substringAfter("'").substringBefore("'"), Base64.DEFAULT)) }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
