/*
 * Runs a QUIC client session to a relay. connect() opens a connection and one bidirectional
 * stream, writes a pair request as a newline-terminated JSON line, and blocks on the first reply
 * line to decide whether the session is kept. Once the session is kept, a read loop parses each
 * incoming line, records latency and load figures from latency_pong replies, and republishes every
 * parsed object on messages. A heartbeat loop writes pings and periodic PTY list requests through
 * send(), and the connected flag gates both loops and send(). disconnect() cancels the loops,
 * closes the output, stream, connection and reader, and may run from the time-out's cancellation
 * handler.
 */
package com.melmeza.relayterm.network

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import tech.kwik.core.QuicClientConnection
import tech.kwik.core.QuicStream
import tech.kwik.core.log.SysOutLogger

/**
 * 连接管理器 — QUIC Relay 客户端
 *
 * 生命周期:
 *   connect() → 建连 → 发送 pair → 心跳 + 读循环
 *   disconnect() → 关闭连接
 */
class ConnectionManager {

    companion object {
        private const val TAG = "ConnectionMgr"
        private const val HEARTBEAT_INTERVAL_MS = 3000L
        /**
         * Used with integer division for the time-out message, so 15000 reads as 15s.
         */
        private const val CONNECT_TIMEOUT_MS = 15000L
        /** 每 N 次心跳（约 N×3s）请求一次 PTY 列表 */
        private const val PTY_LIST_INTERVAL = 3
    }

    // ── 状态 ──
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    /**
     * Starts as DISCONNECTED. connect(), doConnect(), disconnect() and handleDisconnect() are the
     * only writers.
     */
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /** 消息流 (外部观察) */
    private val _messages = MutableSharedFlow<JsonObject>(extraBufferCapacity = 64)
    /**
     * There is no replay, so only collectors subscribed at emission time receive a message. The 64
     * extra slots let emit() go on without suspending while subscribers lag by up to 64 items.
     */
    val messages: SharedFlow<JsonObject> = _messages.asSharedFlow()

    // ── 当前配对信息 ──
    var pairedInfo: PairedInfo? = null
        /**
         * Set only when the first reply is paired, and cleared by disconnect(). The
         * controller_list path leaves it null.
         */
        private set

    // ── QUIC 资源 ──
    private var connection: QuicClientConnection? = null
    /**
     * Assigned in doConnect() before the pair request is written, so a time-out that runs
     * disconnect() can close them while the first reply is still awaited.
     */
    private var stream: QuicStream? = null
    private var outputStream: OutputStream? = null
    private var reader: BufferedReader? = null

    /**
     * True only while a session is kept after the first reply. Both loops and send() check it.
     */
    private val connected = AtomicBoolean(false)
    /**
     * Serializes writers inside send(), which runs on the heartbeat coroutine and on outside
     * callers, so lines written through it do not interleave.
     */
    private val writeLock = Any()
    /**
     * Created fresh for each kept session with a SupervisorJob, so a failure in one loop does not
     * cancel the other.
     */
    private var scope: CoroutineScope? = null
    private var heartbeatJob: Job? = null
    private var readJob: Job? = null

    // ── 重连参数 ──
    private var currentServerAddress = ""
    private var currentCode = ""
    private var currentNickname = ""

    // ── 延迟统计 ──
    var lastRttMs: Long = 0L
        private set

    // ── cpu / mem（由 latency_pong 更新，供外部读取）──
    var lastCpu: Float = 0f; private set
    var lastMem: Float = 0f; private set

    /**
     * 连接到 Relay 并配对
     * @param serverAddress QUIC 服务器地址 (host:port，默认端口 9090)
     * @param agentCode 配对码
     * @param nickname 昵称
     */
    suspend fun connect(
        serverAddress: String,
        agentCode: String,
        nickname: String = "Android"
    ): Result<PairedInfo> = withContext(Dispatchers.IO) {
        // Reconnecting tears down any existing session first, one that the relay dropped included
        // (its connection is still open), so stale loops and streams are not carried over.
        if (_state.value != ConnectionState.DISCONNECTED || connection != null) {
            disconnect()
        }

        currentServerAddress = serverAddress
        currentCode = agentCode
        currentNickname = nickname
        // Published before any network work, so observers see CONNECTING for up to the 15 s the
        // attempt may take.
        _state.value = ConnectionState.CONNECTING

        try {
            // doConnect() turns every reply case into a Result itself. Only a time-out or an
            // escaping exception reaches the catch blocks below.
            withTimeout(CONNECT_TIMEOUT_MS) {
                doConnect(serverAddress, agentCode, nickname)
            }
        } catch (e: TimeoutCancellationException) {
            // This clause must stay before the general Exception clause, which would also match
            // it. Either way, state ends as DISCONNECTED.
            _state.value = ConnectionState.DISCONNECTED
            Result.failure(Exception("连接超时 (${CONNECT_TIMEOUT_MS / 1000}s)"))
        } catch (e: Exception) {
            _state.value = ConnectionState.DISCONNECTED
            Result.failure(e)
        }
    }

    /**
     * 发送一条 JSON 消息（线程安全）
     */
    fun send(msg: JsonObject) {
        // The flag is read outside the lock, so a message is dropped with a warning instead of
        // queued when no session is kept, including during the pair exchange.
        if (!connected.get()) {
            Log.w(TAG, "send() called while disconnected, type=${RelayProtocol.parseType(msg)}")
            return
        }
        synchronized(writeLock) {
            try {
                // Each message is one JSON object plus a newline, the same framing the read loop
                // splits on with readLine().
                val line = "$msg\n"
                outputStream?.write(line.toByteArray(Charsets.UTF_8))
                outputStream?.flush()
            } catch (e: Exception) {
                Log.e(TAG, "Send failed: ${e.message}")
                // A write failure only flips the flag and state. The resources stay open until
                // disconnect() or the next connect() releases them.
                handleDisconnect()
            }
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        Log.d(TAG, "disconnect() called")
        // Cleared first so both loops stop at their next check, and so the handleDisconnect() call
        // made by the ending read loop finds it false and does nothing.
        connected.set(false)
        _state.value = ConnectionState.DISCONNECTED
        pairedInfo = null

        // Cancelling does not interrupt a blocking readLine(). The closes below are what end it.
        heartbeatJob?.cancel()
        readJob?.cancel()
        scope?.cancel()

        // Each close is wrapped on its own so one failure does not skip releasing the rest. The
        // reader is closed last: aborting the stream wakes a readLine() that holds its lock.
        try { outputStream?.close() } catch (_: Exception) {}
        try { stream?.abortReading(0) } catch (_: Exception) {}
        try { connection?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}

        // With connection null, a later connect() sees the session as torn down. heartbeatJob and
        // readJob keep their cancelled references.
        outputStream = null
        reader = null
        stream = null
        connection = null
        scope = null
    }

    // ═══ 内部实现 ═══

    private suspend fun doConnect(
        serverAddress: String,
        agentCode: String,
        nickname: String
    ): Result<PairedInfo> = suspendCancellableCoroutine { cont ->
        // 协程取消时清理
        // Registered first: the time-out cancels while connect() or readLine() below still blocks,
        // and disconnect() closes what they wait on.
        cont.invokeOnCancellation { disconnect() }
        val (host, port) = parseAddress(serverAddress)

        try {
            // 1. 建立 QUIC 连接
            //    关闭 SysOutLogger 的全部日志输出
            val quicLogger = SysOutLogger().apply {
                logInfo(false)
                logPackets(false)
                logRecovery(false)
                logSecrets(false)
            }

            val quicConnection = QuicClientConnection.newBuilder()
                .uri(URI.create("https://$host:$port"))
                .applicationProtocol("relayterm-ctrl")
                .logger(quicLogger)
                .build()

            Log.d(TAG, "QUIC connecting to $host:$port ...")
            quicConnection.connect()
            Log.d(TAG, "QUIC connected, creating stream...")

            // 2. 创建双向流
            val quicStream = quicConnection.createStream(true)
            val quicOutput = quicStream.outputStream
            val quicReader = BufferedReader(InputStreamReader(quicStream.inputStream, Charsets.UTF_8))
            connection = quicConnection
            stream = quicStream
            outputStream = quicOutput
            reader = quicReader

            // 3. 发送 pair 消息
            _state.value = ConnectionState.WAITING_PAIRED
            val pairMsg = RelayProtocol.buildPair(agentCode, nickname)
            quicOutput.write(("$pairMsg\n").toByteArray(Charsets.UTF_8))
            quicOutput.flush()

            Log.d(TAG, "pair sent, waiting response...")

            // 4. 等待 paired 或 controller_list 响应
            val line = quicReader.readLine()
            if (line == null) {
                disconnect()
                cont.resume(Result.failure(Exception("Server closed connection"))) {}
                return@suspendCancellableCoroutine
            }

            Log.d(TAG, "Received: ${line.take(200)}")
            // A reply that is not a JSON object throws here and lands in the catch below, which
            // disconnects and fails the result.
            val obj = RelayProtocol.json.parseToJsonElement(line).jsonObject
            val type = RelayProtocol.parseType(obj)

            when (type) {
                "paired" -> {
                    val info = parsePairedResponse(obj)
                    pairedInfo = info
                    connected.set(true)
                    _state.value = ConnectionState.CONNECTED

                    // 启动心跳和读循环
                    scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                    startReadLoop()
                    startHeartbeat()

                    Log.d(TAG, "Paired! machineId=${info.machineId}, os=${info.os}")
                    cont.resume(Result.success(info)) {}
                }
                "controller_list" -> {
                    // 多设备场景: 先存到 _messages 让 UI 接收并处理选择
                    _messages.tryEmit(obj)
                    // 连接保持，启动读循环（不启动心跳），返回特殊失败结果
                    connected.set(true)
                    // The session is kept and reading runs without a heartbeat, yet the result is
                    // a failure. Callers can tell it from a real failure only by the message
                    // prefix controller_list.
                    _state.value = ConnectionState.CONNECTED
                    scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                    startReadLoop()
                    cont.resume(Result.failure(Exception("controller_list: 需要选择接管"))) {}
                }
                "error" -> {
                    val msg = RelayProtocol.parseString(obj, "msg")
                    disconnect()
                    // An empty msg field falls back to the generic pairing-failure text.
                    cont.resume(Result.failure(Exception(msg.ifEmpty { "配对失败" }))) {}
                }
                else -> {
                    disconnect()
                    cont.resume(Result.failure(Exception("意外响应: $type"))) {}
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "doConnect failed: ${e.message}", e)
            // Connection, stream, write and parse failures all get the same teardown before the
            // failure is returned.
            disconnect()
            cont.resume(Result.failure(e)) {}
        }
    }

    // ── 读循环 ──
    private fun startReadLoop() {
        // Runs until EOF, a read error, cancellation or connected turning false, and then always
        // calls handleDisconnect(), because cancellation is caught too.
        readJob = scope?.launch {
            try {
                while (connected.get() && isActive) {
                    val line = withContext(Dispatchers.IO) { reader?.readLine() }
                    if (line == null) {
                        Log.w(TAG, "Read loop: EOF")
                        break
                    }
                    // Blank lines are skipped before parsing.
                    if (line.isBlank()) continue

                    try {
                        val obj = RelayProtocol.json.parseToJsonElement(line).jsonObject
                        // A latency_pong is recorded and then still emitted, so collectors see
                        // every parsed object. A line that fails to parse is logged without ending
                        // the loop.
                        if (RelayProtocol.parseType(obj) == "latency_pong") {
                            handleLatencyPong(obj)
                        }
                        // Suspends when the buffer is full, which pauses reading from the stream
                        // until collectors catch up.
                        _messages.emit(obj)
                    } catch (e: Exception) {
                        Log.w(TAG, "Parse error: ${e.message}, line=${line.take(100)}")
                    }
                }
            } catch (e: CancellationException) {
                // 正常关闭
            } catch (e: Exception) {
                Log.e(TAG, "Read loop error: ${e.message}")
            }
            handleDisconnect()
        }
    }

    // ── 心跳循环 ──
    // 注意: latency_pong 的统计(cpu / mem / RTT lastRttMs)由主读循环 startReadLoop() 负责
    private fun startHeartbeat() {
        heartbeatJob = scope?.launch {
            // 启动时立即拉一次 PTY 列表
            send(RelayProtocol.buildListPty())
            delay(1000)

            var count = 0
            while (connected.get() && isActive) {
                // 每次心跳都发送 latency_ping
                send(RelayProtocol.buildLatencyPing())
                count++

                // 每 PTY_LIST_INTERVAL 次才请求 PTY 列表
                if (count % PTY_LIST_INTERVAL == 0) {
                    send(RelayProtocol.buildListPty())
                }

                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    // ── 处理 pong（仅更新统计，读取由 startReadLoop 统一处理）──
    private fun handleLatencyPong(obj: JsonObject) {
        // RTT is the current clock minus the echoed ts: a ts of 1000 read at 1042 gives 42 ms. A
        // ts of zero or less keeps the previous RTT, while cpu and mem are overwritten on every
        // pong.
        val echoTs = RelayProtocol.parseLong(obj, "ts")
        if (echoTs > 0) {
            lastRttMs = System.currentTimeMillis() - echoTs
        }
        lastCpu = RelayProtocol.parseFloat(obj, "cpu")
        lastMem = RelayProtocol.parseFloat(obj, "mem")
    }

    // ── 断线处理 ──
    private fun handleDisconnect() {
        // compareAndSet lets only the first of several callers, such as a failing send() and the
        // ending read loop, publish DISCONNECTED. It releases no resources.
        if (!connected.compareAndSet(true, false)) return
        Log.w(TAG, "Connection lost")
        _state.value = ConnectionState.DISCONNECTED
    }

    // ── 解析配对响应 ──
    private fun parsePairedResponse(obj: JsonObject): PairedInfo {
        // payload is kept only when present, and jsonObject throws for a non-object value, which
        // ends in doConnect()'s catch.
        return PairedInfo(
            controllerId = RelayProtocol.parseString(obj, "id"),
            homeDir = RelayProtocol.parseString(obj, "home_dir"),
            os = RelayProtocol.parseString(obj, "os"),
            machineId = RelayProtocol.parseString(obj, "machine_id"),
            payload = obj["payload"]?.jsonObject
        )
    }

    // ── 地址解析 ──
    private fun parseAddress(address: String): Pair<String, Int> {
        // Only the text before the first colon and the next segment are used. h:9443 gives (h,
        // 9443), while h:abc, h: and h all give port 9090.
        return if (address.contains(":")) {
            val parts = address.split(":")
            val port = parts[1].toIntOrNull() ?: 9090
            Pair(parts[0], port)
        } else {
            Pair(address, 9090)
        }
    }
}
