// STAND-IN, not the product: a small working replacement for the RelayTerm relay server and the one
// agent behind it, which command other machines and can't be had here. It does the real work from its
// input on this machine: admin login and agent list over https, pairing over WebSocket (wss) and QUIC
// (kwik, ALPN relayterm-ctrl), and for a paired QUIC controller real shells (through `script` from
// util-linux for a pty), file listings and latency pongs with this machine's cpu and memory load.
// Built with the tests, which start it in-process; `main` starts it by hand (see README).
package relaystub

import com.sun.management.OperatingSystemMXBean
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import tech.kwik.core.QuicConnection
import tech.kwik.core.QuicStream
import tech.kwik.core.log.SysOutLogger
import tech.kwik.core.server.ApplicationProtocolConnection
import tech.kwik.core.server.ApplicationProtocolConnectionFactory
import tech.kwik.core.server.ServerConnectionConfig
import tech.kwik.core.server.ServerConnector
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * Settings (key=value, all optional): port (QUIC on UDP port; https and wss on the same TCP port,
 * or on 8080 when it is 9090, as the app maps it; 0 = a free port, the default), user, password, code,
 * machineId, owner, appVersion, os and homeDir (default: this machine's), certDir, shell.
 */
class RelayStub(settings: Map<String, String> = emptyMap()) {
    private val port = settings["port"]?.toInt() ?: 0
    val user = settings["user"] ?: "admin"
    val password = settings["password"] ?: "secret"
    val code = settings["code"] ?: "123456"
    val machineId = settings["machineId"] ?: ("stub-" + UUID.randomUUID().toString().take(8))
    val owner = settings["owner"] ?: "admin"
    val appVersion = settings["appVersion"] ?: "1.0.0-stub"
    val os = settings["os"] ?: System.getProperty("os.name").lowercase()
    val homeDir = settings["homeDir"] ?: System.getProperty("user.home")
    private val certDir = File(settings["certDir"] ?: "target/relay-stub")
    /** A plain sh by default: a login shell's rc files (pyenv's rehash, say) can stall a shell that starts while another is killed. */
    private val shell = settings["shell"] ?: "/bin/sh"
    val trustStore = File(certDir, "truststore.p12")
    var quicPort = 0; private set
    var httpPort = 0; private set
    /** The address the app is given: localhost:quicPort. */
    val address get() = "localhost:$quicPort"

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val controllers = AtomicInteger()
    private val ptys = ConcurrentHashMap<Int, Pty>()
    private val http = MockWebServer()
    private var quic: ServerConnector? = null

    private class Pty(val id: Int, val cwd: String, val process: Process, val controllerId: String, val clientId: String)

    fun start(): RelayStub {
        val keyStore = makeCertificate()
        val udp = bindPorts()
        quicPort = udp.localPort
        http.dispatcher = HttpDispatcher()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }
        http.useHttps(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.socketFactory, false)
        http.start(InetAddress.getByName("localhost"), httpPort)
        quic = ServerConnector.builder()
            .withSocket(udp)
            .withKeyStore(keyStore, "server", PASSWORD.toCharArray())
            .withConfiguration(
                ServerConnectionConfig.builder()
                    .maxIdleTimeoutInSeconds(60)
                    .maxOpenPeerInitiatedBidirectionalStreams(16)
                    .build()
            )
            .withLogger(SysOutLogger().apply { logWarning(true) })
            .build()
            .apply {
                registerApplicationProtocol("relayterm-ctrl", object : ApplicationProtocolConnectionFactory {
                    override fun maxConcurrentPeerInitiatedBidirectionalStreams() = 16
                    override fun maxConcurrentPeerInitiatedUnidirectionalStreams() = 0
                    override fun createConnection(protocol: String, connection: QuicConnection) =
                        object : ApplicationProtocolConnection {
                            // kwik calls this on the connection's callback thread: serve elsewhere
                            override fun acceptPeerInitiatedStream(stream: QuicStream) {
                                thread(isDaemon = true, name = "relay-stub-${stream.streamId}") { Controller(stream).serve() }
                            }
                        }
                })
                start()
            }
        return this
    }

    fun stop() {
        ptys.values.forEach { it.process.destroyForcibly() }
        quic?.close()
        http.shutdown()
    }

    // A self-signed certificate for localhost, and a trust store holding it for the app's client.
    private fun makeCertificate(): KeyStore {
        certDir.mkdirs()
        val keyFile = File(certDir, "server.p12")
        val certFile = File(certDir, "server.crt")
        keyFile.delete()
        trustStore.delete()
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keyFile.path,
            "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyFile.path, "-storepass", PASSWORD, "-file", certFile.path)
        keytool("-importcert", "-noprompt", "-alias", "relay-stub", "-file", certFile.path, "-keystore", trustStore.path,
            "-storetype", "PKCS12", "-storepass", PASSWORD)
        return KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    private fun keytool(vararg args: String) {
        val bin = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(bin, *args).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "keytool ${args[0]} failed: $out" }
    }

    // UDP for QUIC, and the TCP port for https (P itself, or 8080 for 9090); port 0 finds a P free for both.
    private fun bindPorts(): DatagramSocket {
        val loopback = InetAddress.getByName("localhost")
        repeat(20) {
            val p = if (port != 0) port else ServerSocket(0, 1, loopback).use { it.localPort }
            httpPort = if (p == 9090) 8080 else p
            try {
                if (port == 0) ServerSocket(httpPort, 1, loopback).close()
                return DatagramSocket(InetSocketAddress(loopback, p))
            } catch (e: IOException) {
                if (port != 0) throw e
            }
        }
        error("no free port")
    }

    private fun agentJson() = buildJsonObject {
        put("code", code)
        put("machine_id", machineId)
        put("os", os)
        put("home_dir", homeDir)
        put("cpu", cpu())
        put("mem", mem())
        put("controller_count", controllers.get())
        put("app_version", appVersion)
        put("owner", owner)
    }

    private val osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private fun cpu() = (osBean.cpuLoad.coerceAtLeast(0.0) * 100).toFloat()
    private fun mem() = ((1 - osBean.freeMemorySize.toDouble() / osBean.totalMemorySize) * 100).toFloat()

    private inner class HttpDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
            "/admin/login" -> {
                val body = runCatching { parse(request.body.readUtf8()) }.getOrNull()
                if (request.method == "POST" && body != null && str(body, "username") == user && str(body, "password") == password) {
                    val token = UUID.randomUUID().toString()
                    tokens += token
                    json(200, buildJsonObject { put("token", token) }.toString())
                } else {
                    json(401, """{"error":"invalid credentials"}""")
                }
            }
            "/admin/agents" ->
                if (request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { it in tokens } == true) {
                    json(200, buildJsonArray { add(agentJson()) }.toString())
                } else {
                    json(401, """{"error":"unauthorized"}""")
                }
            "/ws/controller" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val msg = runCatching { parse(text) }.getOrNull() ?: return
                    if (str(msg, "type") != "pair") return
                    webSocket.send(
                        if (str(msg, "code") == code) {
                            message("paired") { put("mode", "created"); pairedFields() }.toString()
                        } else {
                            message("error") { put("msg", "invalid code") }.toString()
                        }
                    )
                }
            })
            else -> MockResponse().setResponseCode(404)
        }

        private fun json(status: Int, body: String) =
            MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)
    }

    private fun JsonObjectBuilder.pairedFields() {
        put("id", UUID.randomUUID().toString())
        put("home_dir", homeDir)
        put("os", os)
        put("machine_id", machineId)
    }

    /** One QUIC controller stream: newline-delimited JSON both ways. */
    private inner class Controller(private val stream: QuicStream) {
        private val out: OutputStream = stream.outputStream
        private var id: String? = null

        fun serve() {
            try {
                stream.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                    val msg = runCatching { parse(line) }.getOrNull() ?: return@forEachLine
                    handle(msg)
                }
            } catch (_: IOException) {
                // peer closed or reset
            } finally {
                if (id != null) controllers.decrementAndGet()
                ptys.values.filter { it.controllerId == id }.forEach { it.process.destroyForcibly() }
                runCatching { out.close() }
            }
        }

        private fun handle(msg: JsonObject) {
            val type = str(msg, "type")
            if (id == null) {
                if (type != "pair") return
                if (str(msg, "code") != code) {
                    send(message("error") { put("msg", "invalid code") })
                    return
                }
                val paired = message("paired") { pairedFields() }
                id = str(paired, "id")
                controllers.incrementAndGet()
                send(paired)
                return
            }
            val ptyId = msg["pty_id"]?.jsonPrimitive?.intOrNull ?: 0
            when (type) {
                "list_pty" -> send(message("PTY_LIST") {
                    put("ptys", buildJsonArray {
                        ptys.values.filter { it.process.isAlive }.forEach { p ->
                            add(buildJsonObject {
                                put("pty_id", p.id); put("cwd", p.cwd); put("state", "running")
                                put("controller_id", p.controllerId); put("client_id", p.clientId)
                            })
                        }
                    })
                })
                "latency_ping" -> send(message("latency_pong") {
                    put("ts", msg["ts"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L)
                    put("cpu", cpu()); put("mem", mem())
                })
                "create_pty" -> createPty(ptyId, str(msg, "cwd"), str(msg, "client_id"),
                    msg["rows"]?.jsonPrimitive?.intOrNull ?: 24, msg["cols"]?.jsonPrimitive?.intOrNull ?: 80)
                "input" -> writeTo(ptyId, Base64.getDecoder().decode(str(msg, "data")))
                "exec" -> writeTo(ptyId, (str(msg, "script") + "\n").toByteArray())
                "resize" -> ptys[ptyId]?.let {
                    resize(it, msg["rows"]?.jsonPrimitive?.intOrNull ?: 24, msg["cols"]?.jsonPrimitive?.intOrNull ?: 80)
                }
                "close_pty" -> ptys[ptyId]?.process?.destroy()
                "fs" -> send(listDirectory(str(msg, "op"), str(msg, "path")))
            }
        }

        private fun createPty(ptyId: Int, cwd: String, clientId: String, rows: Int, cols: Int) {
            val dir = File(expand(cwd))
            val reason = when {
                ptys[ptyId]?.process?.isAlive == true -> "pty $ptyId already exists"
                !dir.isDirectory -> "no such directory: $cwd"
                else -> null
            }
            if (reason != null) {
                send(message("PTY_ERROR") { put("pty_id", ptyId); put("reason", reason) })
                return
            }
            val command = if (File("/usr/bin/script").canExecute()) listOf("/usr/bin/script", "-qfec", shell, "/dev/null") else listOf(shell, "-i")
            val process = ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .apply { environment()["TERM"] = "xterm-256color" }.start()
            val pty = Pty(ptyId, dir.path, process, id!!, clientId)
            ptys[ptyId] = pty
            thread(isDaemon = true, name = "pty-$ptyId") {
                resize(pty, rows, cols)
                val buf = ByteArray(8192)
                val input = process.inputStream
                while (true) {
                    val n = try { input.read(buf) } catch (_: IOException) { -1 }
                    if (n < 0) break
                    val data = Base64.getEncoder().encodeToString(buf.copyOf(n))
                    send(message("PTY_DATA") { put("pty_id", ptyId); put("data", data) })
                }
                val exit = process.waitFor()
                ptys.remove(ptyId, pty)
                send(message("PTY_EXIT") { put("pty_id", ptyId); put("code", exit) })
            }
        }

        private fun writeTo(ptyId: Int, bytes: ByteArray) {
            val p = ptys[ptyId] ?: return
            runCatching { p.process.outputStream.apply { write(bytes); flush() } }
        }

        private fun send(msg: JsonObject) {
            synchronized(out) {
                runCatching { out.write("$msg\n".toByteArray(Charsets.UTF_8)); out.flush() }
            }
        }
    }

    // The size goes to the shell's terminal (found through /proc) when it has one; a plain shell has none.
    private fun resize(pty: Pty, rows: Int, cols: Int) {
        repeat(20) {
            val shell = pty.process.toHandle().children().findFirst().orElse(null)
            val tty = shell?.let { runCatching { Files.readSymbolicLink(File("/proc/${it.pid()}/fd/0").toPath()).toString() }.getOrNull() }
            if (tty != null && tty.startsWith("/dev/pts/")) {
                ProcessBuilder("stty", "-F", tty, "rows", "$rows", "cols", "$cols").start().waitFor()
                return
            }
            if (!pty.process.isAlive || File("/usr/bin/script").canExecute().not()) return
            Thread.sleep(50)
        }
    }

    private fun listDirectory(op: String, path: String): JsonObject {
        val dir = File(expand(path))
        val entries = if (op == "list") dir.listFiles() else null
        return message("fs_result") {
            put("op", op)
            put("path", path)
            put("success", entries != null)
            put("data", buildJsonArray {
                entries?.sortedBy { it.name }?.forEach { f ->
                    add(buildJsonObject {
                        put("name", f.name); put("path", f.path); put("type", if (f.isDirectory) "directory" else "file")
                    })
                }
            })
        }
    }

    private fun expand(path: String) = when {
        path == "~" || path.isEmpty() -> homeDir
        path.startsWith("~/") -> homeDir + path.substring(1)
        else -> path
    }

    companion object {
        const val PASSWORD = "changeit"
        private fun parse(text: String) = kotlinx.serialization.json.Json.parseToJsonElement(text).jsonObject
        private fun str(obj: JsonObject, key: String) = obj[key]?.jsonPrimitive?.contentOrNull ?: ""
        private fun message(type: String, fields: JsonObjectBuilder.() -> Unit) = buildJsonObject { put("type", type); fields() }
    }
}

/** By hand: key=value arguments as RelayStub's settings; the port defaults to 9090 here. */
fun main(args: Array<String>) {
    val stub = RelayStub(mapOf("port" to "9090") + args.associate { it.substringBefore('=') to it.substringAfter('=') }).start()
    println("relay stand-in: address ${stub.address} (QUIC udp ${stub.quicPort}, https/wss tcp ${stub.httpPort})")
    println("  user ${stub.user}  password ${stub.password}  code ${stub.code}  machine_id ${stub.machineId}")
    println("  trust store ${stub.trustStore.absolutePath} (password ${RelayStub.PASSWORD}) for -Djavax.net.ssl.trustStore")
    Thread.currentThread().join()
}
