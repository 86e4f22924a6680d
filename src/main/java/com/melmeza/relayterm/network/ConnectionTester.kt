/*
 * Checks whether a relay server is reachable and will pair with an agent code by opening one
 * WebSocket, sending one pair message and turning the first decisive outcome into a
 * ConnectionTestResult with a success flag, a title and a message. testConnection runs the check
 * on the IO dispatcher under an overall time limit and turns timeouts and exceptions into failure
 * results. testPairConnection connects OkHttp's listener callbacks to a suspended coroutine, and
 * buildWebSocketUrl turns the user's address into a wss URL. Every callback checks and sets a
 * local isCompleted flag before resuming, so only the first outcome it sees is reported and later
 * events are just logged or ignored.
 */
package com.melmeza.relayterm.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * RelayTerm 连接测试器
 * @description 测试服务器连接与配对
 */
class ConnectionTester {
    companion object {
        private const val TAG = "ConnectionTest"
        /**
         * Budget for the whole test, converted to 15000 ms for withTimeout; the client's 10 s
         * connect timeout fits inside it, so a stalled connect can surface through onFailure
         * before this limit.
         */
        private const val TIMEOUT_SECONDS = 15L
    }
    
    /**
     * The 30 s ping interval is longer than the whole test budget, so no ping is sent during a
     * test run.
     */
    private val webSocketClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * 完整测试：连接 → 配对
     * @param serverAddress 服务器地址
     * @param agentCode 识别码
     * @param nickname 客户端昵称
     * @return 测试结果
     */
    suspend fun testConnection(
        serverAddress: String,
        agentCode: String,
        nickname: String = "AndroidClient"
    ): ConnectionTestResult = withContext(Dispatchers.IO) {
        Log.d(TAG, "Testing connection to server=$serverAddress, code=$agentCode")
        
        try {
            // When the limit expires, withTimeout cancels the suspended call, which runs
            // invokeOnCancellation and cancels the socket before the exception lands in the catch
            // below.
            withTimeout(TIMEOUT_SECONDS * 1000) {
                testPairConnection(serverAddress, agentCode, nickname)
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must stay ahead of the general Exception catch, because
            // TimeoutCancellationException is itself an Exception and would otherwise be reported
            // as a generic error.
            Log.e(TAG, "Connection test timeout")
            ConnectionTestResult(
                success = false,
                title = "连接超时",
                message = "${TIMEOUT_SECONDS}秒内未完成连接测试\n\n可能原因:\n1. 服务器无响应\n2. 网络延迟过高"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Connection test error: ${e.message}", e)
            // A null exception message falls back to the unknown-error text, so the message never
            // shows "null".
            ConnectionTestResult(
                success = false,
                title = "测试异常",
                message = "错误: ${e.message ?: "未知错误"}"
            )
        }
    }
    
    /**
     * 测试配对连接（核心逻辑）
     */
    private suspend fun testPairConnection(
        serverAddress: String,
        agentCode: String,
        nickname: String
    ): ConnectionTestResult = suspendCancellableCoroutine { continuation ->
        
        var isCompleted = false
        
        // 构建 WebSocket 请求
        val request = try {
            // OkHttp's Request.Builder.url throws IllegalArgumentException for an address it
            // cannot parse; the catch turns that into a failure result before any socket exists.
            val wsUrl = buildWebSocketUrl(serverAddress)
            Log.d(TAG, "Connecting to WebSocket: $wsUrl")
            Request.Builder()
                .url(wsUrl)
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "Invalid URL: ${e.message}")
            continuation.resume(
                ConnectionTestResult(
                    success = false,
                    title = "服务器地址无效",
                    message = "无法解析地址: $serverAddress\n错误: ${e.message}"
                )
            )
            // Leaves the lambda early, so no listener, socket or cancellation handler is created
            // on this path.
            return@suspendCancellableCoroutine
        }
        
        // Kept outside the listener so the cancellation handler can cancel it; it stays null if
        // newWebSocket throws.
        var webSocket: WebSocket? = null
        
        // WebSocket 事件监听
        val listener = object : WebSocketListener() {
            
            // Opening only sends the pair request; success is decided later in onMessage.
            // JSONObject.quote escapes the code and nickname into quoted JSON string literals.
            override fun onOpen(ws: WebSocket, response: Response) {
                if (!isCompleted) {
                    Log.d(TAG, "WebSocket connected, sending pair message")
                    
                    // 发送配对消息
                    try {
                        val sent = ws.send(
                            "{\"type\":\"pair\",\"code\":${JSONObject.quote(agentCode)},\"nickname\":${JSONObject.quote(nickname)},\"proto_ver\":\"2.0.0\",\"app_ver\":\"2.1.0-android\"}"
                        )
                        // OkHttp's send returns false when the socket is already closing or its
                        // outgoing buffer is full, so the pair request never went out.
                        if (!sent) {
                            Log.e(TAG, "Failed to send pair message")
                            isCompleted = true
                            continuation.resume(
                                ConnectionTestResult(
                                    success = false,
                                    title = "发送失败",
                                    message = "无法发送配对消息到服务器"
                                )
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error sending message: ${e.message}")
                        isCompleted = true
                        continuation.resume(
                            ConnectionTestResult(
                                success = false,
                                title = "发送异常",
                                message = e.message.toString()
                            )
                        )
                    }
                }
            }
            
            // Replies are matched as raw substrings, not parsed, so the server must write keys
            // exactly as "type":"paired" with no space after the colon. A text that matches none
            // of the branches is ignored, and the wait goes on until another message, a failure, a
            // close or the timeout.
            override fun onMessage(ws: WebSocket, text: String) {
                if (!isCompleted) {
                    Log.d(TAG, "Received: $text")
                    
                    try {
                        when {
                            // 配对成功
                            text.contains("\"type\":\"paired\"") -> {
                                isCompleted = true
                                // Only "mode":"created" gives the new-session wording; any other
                                // mode, or no mode at all, is shown as taking over a session.
                                val modeText = if (text.contains("\"mode\":\"created\"")) {
                                    "新建会话"
                                } else {
                                    "接管会话"
                                }
                                continuation.resume(
                                    ConnectionTestResult(
                                        success = true,
                                        title = "配对成功!",
                                        message = """
                                            ✅ 服务器连接正常
                                            ✅ 识别码有效
                                            ✅ 配对成功 ($modeText)
                                            
                                            识别码: $agentCode
                                            服务器: $serverAddress
                                        """.trimIndent()
                                    )
                                )
                                // Closing after resuming is harmless: the later onClosed finds
                                // isCompleted set and only logs.
                                ws.close(1000, "Test complete")
                            }
                            
                            // 错误
                            text.contains("\"type\":\"error\"") -> {
                                isCompleted = true
                                // Checks run in order over the whole reply, so
                                // {"type":"error","message":"invalid code"} maps to the
                                // invalid-code text, and a reply holding both "not found" and
                                // "version" maps to the not-found text.
                                val errorMsg = when {
                                    text.contains("invalid code") -> "识别码无效"
                                    text.contains("not found") -> {
                                        "Agent未找到（请检查Agent是否已连接到服务器）"
                                    }
                                    text.contains("version") -> "版本不兼容"
                                    else -> "服务器错误"
                                }
                                // The raw reply is cut to its first 200 characters so a long
                                // server message cannot swamp the dialog.
                                continuation.resume(
                                    ConnectionTestResult(
                                        success = false,
                                        title = "配对失败",
                                        message = """
                                            ❌ $errorMsg
                                            
                                            识别码: $agentCode
                                            服务器响应: ${text.take(200)}
                                        """.trimIndent()
                                    )
                                )
                                ws.close(1000, "Test failed")
                            }
                            
                            // 需要选择接管现有会话，视为成功
                            text.contains("\"type\":\"controller_list\"") -> {
                                // A controller list means the code was accepted but the connection
                                // limit is reached, so it counts as success with a warning.
                                isCompleted = true
                                continuation.resume(
                                    ConnectionTestResult(
                                        success = true,
                                        title = "配对成功 (需要选择)",
                                        message = "✅ 服务器连接正常\n✅ 识别码有效\n⚠️ 已达到最大连接数\n\n需要选择接管现有会话"
                                    )
                                )
                                ws.close(1000, "Test complete")
                            }
                        }
                    } catch (e: Exception) {
                        // A failure while handling a message is only logged; the test keeps
                        // waiting for another event or the timeout.
                        Log.e(TAG, "Error parsing message: ${e.message}")
                    }
                }
            }
            
            // OkHttp reports DNS errors, refused connections, TLS handshake errors and non-upgrade
            // HTTP responses here, all shown with the same checklist.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (!isCompleted) {
                    Log.e(TAG, "WebSocket failure: ${t.message}")
                    isCompleted = true
                    
                    val errorMsg = t.message ?: "未知错误"
                    val detailedMessage = """
                        ❌ $errorMsg
                        
                        请检查:
                        1. 服务器是否已启动
                        2. 服务器地址是否正确
                        3. 防火墙是否放行端口
                    """.trimIndent()
                    
                    continuation.resume(
                        ConnectionTestResult(
                            success = false,
                            title = "连接失败",
                            message = detailedMessage
                        )
                    )
                }
            }
            
            // Reached when the server ends the connection before sending a paired, error or
            // controller_list reply; its close code and reason are passed on to the user.
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $code - $reason")
                if (!isCompleted) {
                    isCompleted = true
                    continuation.resume(
                        ConnectionTestResult(
                            success = false,
                            title = "连接被关闭",
                            message = "服务器关闭了连接 (code=$code, reason=$reason)"
                        )
                    )
                }
            }
        }
        
        // 发起连接
        try {
            // newWebSocket returns at once and connects in the background; every outcome arrives
            // through the listener.
            webSocket = webSocketClient.newWebSocket(request, listener)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create WebSocket: ${e.message}")
            isCompleted = true
            continuation.resume(
                ConnectionTestResult(
                    success = false,
                    title = "创建连接失败",
                    message = e.message.toString()
                )
            )
        }
        
        // 取消协程时，关闭连接
        continuation.invokeOnCancellation {
            Log.d(TAG, "Connection test cancelled")
            isCompleted = true
            // cancel drops the connection at once without a close handshake, so no further
            // callback resumes the finished coroutine.
            webSocket?.cancel()
        }
    }
    
    /**
     * 构建 WebSocket URL
     */
    private fun buildWebSocketUrl(address: String): String {
        // 分离地址和端口
        val addressWithPort = if (address.contains(":")) {
            val parts = address.split(":")
            val host = parts[0]
            // A non-numeric port such as "host:abc" becomes 8080, and "host:9090" is also
            // rewritten to host:8080 on the next line; an address with no colon gets :8080
            // appended.
            val port = parts[1].toIntOrNull() ?: 8080  // 默认使用8080端口
            // 如果端口是9090，改用8080
            val finalPort = if (port == 9090) 8080 else port
            "$host:$finalPort"
        } else {
            // 如果没有端口，添加默认端口 8080（WebSocket端口）
            "$address:8080"
        }
        
        // 构建完整的WebSocket URL: TLS, like the admin API on the same port
        return "wss://$addressWithPort/ws/controller"
    }
}
