/*
 * Shared plumbing for the app-level tests. TestRelay lazily starts one RelayStub, exposes the
 * app's global ConnectionManager by reflection, and empties the saved hosts. The ComposeTestRule
 * extensions poll a condition while driving Robolectric's main looper, and on time-out they fail
 * with every text on the screen; login fills the login form as a user would. QuietRelay is a
 * minimal QUIC server on the same certificate that answers one pair line and then idles or closes,
 * counting the connections that end.
 */
package com.melmeza.relayterm

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.melmeza.relayterm.data.repository.HostRepository
import com.melmeza.relayterm.network.ConnectionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import relaystub.RelayStub
import tech.kwik.core.QuicConnection
import tech.kwik.core.QuicStream
import tech.kwik.core.log.SysOutLogger
import tech.kwik.core.server.ApplicationProtocolConnection
import tech.kwik.core.server.ApplicationProtocolConnectionFactory
import tech.kwik.core.server.ServerConnectionConfig
import tech.kwik.core.server.ServerConnector
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * One relay stand-in (stubs/) for the whole test JVM: its certificate is trusted through the
 * javax.net.ssl.trustStore that surefire's argLine names, which is read once per JVM.
 */
object TestRelay {
    /**
     * The first test that reads stub starts it, which generates the certificate and binds the
     * ports; every later read gets that same started instance.
     */
    val stub: RelayStub by lazy { RelayStub().start() }

    /** The app's own QUIC connection (MainActivity's globalConnectionManager), shared by every test. */
    val appConnection: ConnectionManager
        get() = Class.forName("com.melmeza.relayterm.MainActivityKt").getDeclaredField("globalConnectionManager")
            .apply { isAccessible = true }.get(null) as ConnectionManager

    /** The saved hosts live in the app's one DataStore, which outlives a test: start each test with none. */
    fun clearSavedHosts() = runBlocking {
        // Deletes each host in the first list the flow emits; a host saved after that emission is
        // not removed.
        val repository = HostRepository(ApplicationProvider.getApplicationContext())
        repository.hosts.first().forEach { repository.deleteHost(it.id) }
    }
}

/**
 * With substring false, only nodes whose text matches exactly count.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitFor(timeoutMs) { hasText(text, substring) }

/**
 * Waits for app state outside Compose: the main looper runs what other threads posted, its clock
 * moving on with real time. Each round also sleeps, so that the composition's virtual clock (16 ms a
 * round) runs no faster than real time: validatePath's 5 s time-out runs on it.
 */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = try {
    // waitUntil calls the lambda repeatedly until it returns true, and throws
    // ComposeTimeoutException once timeoutMs passes.
    waitUntil(timeoutMs) {
        // Advances Robolectric's main looper by 10 ms a round, so work posted from other threads
        // runs between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
        condition()
    }
} catch (e: ComposeTimeoutException) {
    // Rethrown as an AssertionError whose message joins all visible texts with " | ", so a failed
    // wait shows what the screen held instead.
    throw AssertionError("timed out; the screen shows: ${screenTexts().joinToString(" | ")}", e)
}

/** Every text on the screen, dialogs and the terminal beneath the other screens included. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(hasAnyAncestor(isRoot()), useUnmergedTree = true).fetchSemanticsNodes().flatMap {
        // Each node contributes its Text list (empty when absent) plus its EditableText when
        // present; blank strings are then dropped.
        it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText))
    }.map { it.text }.filter { it.isNotBlank() }

/**
 * True when at least one node matches; with no match, fetchSemanticsNodes returns an empty list
 * rather than failing.
 */
fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Types into the login screen as a user would and taps 登录. */
fun AndroidComposeTestRule<*, *>.login(
    address: String = TestRelay.stub.address,
    password: String = TestRelay.stub.password,
) {
    // The address is replaced, so any text already in that field is overwritten; the user name and
    // password are appended to whatever their fields hold.
    onNodeWithText("服务器地址").performTextReplacement(address)
    onNodeWithText("用户名").performTextInput(TestRelay.stub.user)
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("登录").performClick()
}

/**
 * A relay on the stand-in's certificate that answers the pair message with [reply] (or never), then
 * stays silent, or with [drop] ends its stream; [closed] counts the connections that have ended.
 */
class QuietRelay(private val reply: String?, private val drop: Boolean = false) {
    /**
     * Atomic because it is incremented from kwik's callback threads and read from the test thread.
     */
    val closed = AtomicInteger()
    /**
     * Port 0 lets the system choose a free UDP port on localhost, which address then reports.
     */
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName("localhost"), 0))
    val address = "localhost:${socket.localPort}"
    private val server = ServerConnector.builder()
        .withSocket(socket)
        .withKeyStore(KeyStore.getInstance("PKCS12").apply {
            // Reads server.p12 from the directory of TestRelay.stub's trust store, so touching
            // stub here starts it first and the certificate exists before it is loaded.
            File(TestRelay.stub.trustStore.parentFile, "server.p12").inputStream().use { load(it, RelayStub.PASSWORD.toCharArray()) }
        }, "server", RelayStub.PASSWORD.toCharArray())
        .withConfiguration(ServerConnectionConfig.builder().maxIdleTimeoutInSeconds(60).maxOpenPeerInitiatedBidirectionalStreams(1).build())
        .withLogger(SysOutLogger())
        .build()
        .apply {
            // A client can only reach this server if it offers the same ALPN name, relayterm-ctrl.
            registerApplicationProtocol("relayterm-ctrl", object : ApplicationProtocolConnectionFactory {
                // One bidirectional stream per connection, matching the single control stream
                // served below.
                override fun maxConcurrentPeerInitiatedBidirectionalStreams() = 1
                override fun maxConcurrentPeerInitiatedUnidirectionalStreams() = 0
                override fun createConnection(protocol: String, connection: QuicConnection): ApplicationProtocolConnection {
                    // Every ended connection increments closed once through this listener.
                    connection.setConnectionListener { closed.incrementAndGet() }
                    return object : ApplicationProtocolConnection {
                        override fun acceptPeerInitiatedStream(stream: QuicStream) {
                            // serve blocks on reading, so it runs on its own daemon thread instead
                            // of in kwik's callback.
                            thread(isDaemon = true) { serve(stream) }
                        }
                    }
                }
            })
            start()
        }

    /**
     * runCatching absorbs the IOException thrown when the client closes or resets the stream
     * mid-read.
     */
    private fun serve(stream: QuicStream) = runCatching {
        val lines = stream.inputStream.bufferedReader().lineSequence().iterator()
        // The first line, the pair message, is consumed unread, whatever code it carries.
        lines.next()
        // The reply is sent with a trailing newline and flushed at once, so the client gets it as
        // one whole line.
        if (reply != null) stream.outputStream.apply { write("$reply\n".toByteArray()); flush() }
        // With drop the output is closed, which the client reads as end of stream. Otherwise the
        // remaining lines are drained unanswered until the client ends the stream.
        if (drop) stream.outputStream.close() else lines.forEach { }
    }

    /**
     * Closing the server connector ends this relay's connections; withQuietRelay calls it in its
     * finally block.
     */
    fun stop() = server.close()
}
