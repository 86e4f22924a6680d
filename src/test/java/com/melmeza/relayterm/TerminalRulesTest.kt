/*
 * Tests ConnectionManager, RelayProtocol and TerminalViewModel directly, without the Compose UI.
 * Each test opens its own ConnectionManager to the shared TestRelay.stub, or to a QuietRelay for
 * the time-out and teardown cases. View models are given a jsExecutor that only appends scripts to
 * js, so assertions read the exact sequence of terminal calls. waitFor polls while advancing
 * Robolectric's main looper, so that work posted to it from network threads runs during the wait.
 * Connections opened through connected() are disconnected after every test.
 */
package com.melmeza.relayterm

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melmeza.relayterm.network.ConnectionManager
import com.melmeza.relayterm.network.ConnectionState
import com.melmeza.relayterm.network.RelayProtocol
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The rules under the terminal: the QUIC connection's time-out and teardown, protocol parsing and TerminalViewModel's tabs, ids and sentinel, on the stand-in's shells. */
@RunWith(RobolectricTestRunner::class)
class TerminalRulesTest {
    private val stub = TestRelay.stub
    private val connections = mutableListOf<ConnectionManager>()
    private val js = CopyOnWriteArrayList<String>()

    /**
     * Runs after each test, pass or fail, closing every connection registered in connections; a
     * ConnectionManager created without being added there is not closed here.
     */
    @After
    fun disconnect() = connections.forEach { it.disconnect() }

    private fun connected() = ConnectionManager().also {
        connections += it
        // getOrThrow turns a failed pair into an immediate test failure instead of handing back an
        // unconnected manager.
        runBlocking { it.connect(stub.address, stub.code) }.getOrThrow()
    }

    /** A view model on its own connection, with a ready page that records the JS it is sent. */
    private fun terminal(connection: ConnectionManager = connected()) =
        TerminalViewModel(connection, ApplicationProvider.getApplicationContext()).apply {
            // The executor only records scripts, so nothing is evaluated and js is the full record
            // of what the view model sent.
            jsExecutor = { js.add(it) }
            // The executor is set before onWebReady, so any script that onWebReady itself sends is
            // recorded too.
            onWebReady()
        }

    /**
     * Polls with a 15 s real-time deadline; check throws IllegalStateException("timed out") once
     * it passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs the main-looper tasks due within the next 20 ms of Robolectric time,
            // then sleeps 20 ms so other threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * The finally block stops the relay's server even when the block throws or an assertion fails.
     */
    private fun withQuietRelay(reply: String?, drop: Boolean = false, block: (QuietRelay) -> Unit) {
        val relay = QuietRelay(reply, drop)
        try {
            block(relay)
        } finally {
            relay.stop()
        }
    }

    @Test
    fun aRelayThatNeverAnswersThePairTimesOutAfterFifteenSeconds() = withQuietRelay(reply = null) { relay ->
        val started = System.currentTimeMillis()
        // With a null reply the relay reads the pair line and never answers, so the result can
        // only come from connect's own time-out.
        val result = runBlocking { ConnectionManager().connect(relay.address, stub.code) }
        assertEquals("连接超时 (15s)", result.exceptionOrNull()?.message)
        // The 20 s bound confirms the failure came from the 15 s time-out and not from some longer
        // wait.
        assertTrue(System.currentTimeMillis() - started < 20_000)
    }

    @Test
    fun disconnectReturnsWhileTheReadLoopWaitsOnAnIdleRelay() = withQuietRelay(PAIRED) { relay ->
        val connection = ConnectionManager()
        runBlocking { connection.connect(relay.address, stub.code) }.getOrThrow()
        // Gives the connection 300 ms after pairing to sit waiting on a stream that never sends
        // anything.
        Thread.sleep(300)
        // disconnect runs on its own daemon thread, so a hang shows up as a thread still alive
        // after the 5 s join instead of blocking the test itself.
        val disconnecting = thread(isDaemon = true) { connection.disconnect() }
        disconnecting.join(5_000)
        assertFalse("disconnect() still waits", disconnecting.isAlive)
    }

    @Test
    fun connectingAgainAfterTheRelayEndedTheStreamClosesTheOldConnection() = withQuietRelay(PAIRED, drop = true) { relay ->
        val connection = ConnectionManager().also { connections += it }
        // With drop the relay answers the pair and then closes its output, so the client's read
        // sees end of stream.
        runBlocking { connection.connect(relay.address, stub.code) }.getOrThrow()
        waitFor { connection.state.value == ConnectionState.DISCONNECTED }
        // The same manager now connects to the shared relay; the test passes only when QuietRelay
        // counts its one connection as closed, proving that the second connect ended the first.
        runBlocking { connection.connect(stub.address, stub.code) }.getOrThrow()
        waitFor { relay.closed.get() == 1 }
    }

    @Test
    fun parsingFallsBackToDefaultsForMissingOrMistypedFields() {
        // Keys and the PTY_DATA value are unquoted, so this parses only because RelayProtocol.json
        // is lenient.
        val obj = RelayProtocol.json.parseToJsonElement("""{type:PTY_DATA, pty_id:"7", code:"x", ts:12, ptys:{}, data:[1]}""").jsonObject
        assertEquals("PTY_DATA", RelayProtocol.parseType(obj))
        // The string "7" still reads as 7, while "x" below falls back to the given -1. An absent
        // key gives the default 0, an array read as a string gives "", and an object read as an
        // array gives an empty one.
        assertEquals(7, RelayProtocol.parseInt(obj, "pty_id", -1))
        assertEquals(-1, RelayProtocol.parseInt(obj, "code", -1))
        assertEquals(0, RelayProtocol.parseInt(obj, "missing"))
        assertEquals(12L, RelayProtocol.parseLong(obj, "ts"))
        assertEquals(0f, RelayProtocol.parseFloat(obj, "cpu"))
        assertEquals("", RelayProtocol.parseString(obj, "data"))
        assertEquals(0, RelayProtocol.parseJsonArray(obj, "ptys").size)
    }

    @Test
    fun aCwdThatNormalisesToAnOpenTabSwitchesToIt() {
        val vm = terminal()
        // toRealPath resolves any symbolic links in the temp path, so tmp can be compared with the
        // cwd stored on a tab.
        val tmp = Files.createTempDirectory("relayterm").toRealPath().toString()
        // Four requests but two tabs: stub.homeDir maps onto the "~/" tab and "$tmp/" onto tmp's
        // tab. The last request therefore selects index 1, whose pty id is 2, as the
        // switchTerminal(2) script shows.
        vm.createPty("~/")
        vm.createPty(tmp)
        vm.createPty(stub.homeDir)
        vm.createPty("$tmp/")
        assertEquals(listOf("~/", tmp), vm.uiState.value.tabs.map { it.cwd })
        assertEquals(1, vm.uiState.value.activeTabIndex)
        assertEquals("switchTerminal(2)", js.last())
    }

    @Test
    fun newPtyIdsSkipTheIdsTheAgentAlreadyHolds() {
        val other = connected()
        // A second controller takes pty 7 on the agent under the client id "other" before the view
        // model under test starts.
        other.send(RelayProtocol.buildCreatePty(7, 24, 80, "~", "other"))
        val vm = TerminalViewModel(connected(), ApplicationProvider.getApplicationContext())
        // The create is prepared before the page is ready. It runs only after onWebReady, and the
        // tab it creates skips the taken id 7 and gets 8.
        vm.prepareCreate(stub.homeDir)
        vm.jsExecutor = { js.add(it) }
        vm.onWebReady()
        waitFor { vm.uiState.value.tabs.isNotEmpty() }
        assertEquals(8, vm.uiState.value.tabs.single().ptyId)
    }

    @Test
    fun outputIsHeldBackUntilTheSentinelThenTheTerminalIsCleared() {
        val vm = terminal()
        vm.createPty(stub.homeDir)
        waitFor { vm.uiState.value.tabs.single().ready }
        // clearTerminal(1) must appear after at least one earlier script, and no writeOutput may
        // come before it. The script right after it must be resizeTerminalImmediate(1).
        val cleared = js.indexOf("clearTerminal(1)")
        assertTrue(cleared > 0)
        assertTrue(js.take(cleared).none { it.startsWith("writeOutput(") })
        assertEquals("resizeTerminalImmediate(1)", js[cleared + 1])
    }

    @Test
    fun closingATabSelectsTheNextOneOrTheLast() {
        val vm = terminal()
        listOf("/", "/tmp", stub.homeDir).forEach { vm.createPty(it) }
        // closeTab takes a tab index. Closing index 2 of three leaves the last remaining tab,
        // index 1 (pty 2), active. Closing index 0 then leaves only pty 2, now at index 0, still
        // shown.
        vm.closeTab(2)
        assertEquals(1, vm.uiState.value.activeTabIndex)
        assertEquals("switchTerminal(2)", js.last())
        vm.closeTab(0)
        assertEquals(0, vm.uiState.value.activeTabIndex)
        assertEquals(listOf(2), vm.uiState.value.tabs.map { it.ptyId })
        assertEquals("switchTerminal(2)", js.last())
    }

    private companion object {
        /**
         * The one line QuietRelay sends back to a pair message in these tests.
         */
        const val PAIRED = """{"type":"paired","id":"c1"}"""
    }
}
