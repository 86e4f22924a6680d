/*
 * Connects the app to the agent at stub.address and drives a real shell through the terminal
 * screen. Each test stores its TerminalPage in page by calling connect or loginAndLoadThePage
 * first. tabs reads the view model's current tab list. page.type sends input to a pty id, and
 * page.output reads what that pty printed.
 */
package com.melmeza.relayterm

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.melmeza.relayterm.data.model.HostConnection
import com.melmeza.relayterm.data.repository.HostRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files

/** Connecting to the stand-in's agent and using its shell in the terminal, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class TerminalFlowTest : AppFlowTest() {
    /**
     * Set by the first helper each test calls; reading tabs or page before that throws.
     */
    private lateinit var page: TerminalPage

    private val tabs get() = page.viewModel.uiState.value.tabs

    private fun loginAndLoadThePage() {
        page = rule.loginAndLoadThePage()
    }

    private fun connect(cwd: String? = null, env: Pair<String, String>? = null, waitReady: Boolean = true) {
        page = rule.connect(cwd, env, waitReady)
    }

    /**
     * Shell output arrives asynchronously, so the check polls for up to 10 s.
     */
    private fun waitForOutput(ptyId: Int, text: String) = rule.waitFor(10_000) { page.output(ptyId).contains(text) }

    @Test
    fun connectOpensATabInTheChosenDirectoryWithTheEnvVarsExported() {
        // toRealPath resolves symlinks, so the path matches what pwd prints.
        val dir = Files.createTempDirectory("relayterm").toRealPath().toString()
        // The value holds a quote and a literal $HOME, so both must survive quoting; the echo then
        // shows the value came through unchanged.
        connect(cwd = dir, env = "RELAY_TEST" to "it's \$HOME")
        assertEquals(dir, tabs.single().cwd)
        assertTrue(page.js.contains("createTerminal(1)"))
        page.type(1, "pwd; echo \"[\$RELAY_TEST]\"\r")
        waitForOutput(1, "[it's \$HOME]")
        // pwd's line ends in CR LF, as the terminal emits it.
        assertTrue(page.output(1).contains("$dir\r\n"))
    }

    @Test
    fun aWrongCodeShowsTheRelaysErrorInAToast() {
        // The host is stored before the page loads, so it appears in the saved list, with a code
        // the relay rejects.
        runBlocking { HostRepository(ApplicationProvider.getApplicationContext()).addHost(HostConnection("h1", "Old box", stub.address, "000000")) }
        loginAndLoadThePage()
        rule.onNodeWithText("Old box").performClick()
        rule.waitForText("连接终端")
        rule.onNodeWithText("连接").performClick()
        rule.waitFor(10_000) { ShadowToast.getTextOfLatestToast() != null }
        // The toast carries the relay's reason, and no tab is opened.
        assertEquals("连接失败: invalid code", ShadowToast.getTextOfLatestToast())
        assertTrue(tabs.isEmpty())
    }

    @Test
    fun tappingTheConnectedAgentAgainOpensATabOnlyWhenNoneRuns() {
        connect()
        val agentRow = "${stub.os} · ${stub.machineId.take(8)}"
        rule.onNodeWithText("机器列表").performClick()
        // While a tab runs, tapping the connected agent opens neither the connect dialog nor a
        // second tab.
        rule.onNodeWithText(agentRow).performClick()
        rule.waitForIdle()
        assertEquals(1, tabs.size)
        assertTrue(!rule.hasText("连接终端"))

        // After exit the tab stays but is marked terminated, so the next tap on the agent opens a
        // new one.
        page.type(1, "exit 3\r")
        rule.waitFor(10_000) { tabs.single().terminated }
        rule.onNodeWithText("机器列表").performClick()
        rule.onNodeWithText(agentRow).performClick()
        rule.waitFor(10_000) { tabs.size == 2 }
    }

    @Test
    fun aShellThatExitsMasksItsTab() {
        connect()
        page.type(1, "exit 3\r")
        // The mask text carries the shell's exit code, here the 3 from exit 3.
        rule.waitFor(10_000) { page.js.contains("maskTerminal(1,'进程已退出 (code=3)')") }
    }

    @Test
    fun aPtyErrorMasksTheTabWithTheReason() {
        // waitReady is false because the pty never starts in a directory that does not exist; the
        // apostrophe in the path tests quoting.
        connect(cwd = "/nonexistent/it's", waitReady = false)
        rule.waitFor(15_000) { page.js.any { it.startsWith("maskTerminal(1,") } }
        // The apostrophe arrives escaped as \' so that it cannot end the quoted mask text early.
        assertTrue(page.js.contains("maskTerminal(1,'no such directory: /nonexistent/it\\'s')"))
    }

    @Test
    fun virtualKeysReachTheShell() {
        connect()
        // cat -v prints control characters visibly, as ^ followed by a character.
        page.type(1, "cat -v\r")
        rule.onNodeWithText("ALT").performClick()
        rule.onNodeWithText("ESC").performClick()
        rule.onNodeWithText("⏎").performClick()
        // ALT then ESC sends two escape bytes, each printed as ^[, and the Enter key makes cat
        // print the line.
        waitForOutput(1, "^[^[")
        rule.onNodeWithText("C-c").performClick()
        waitForOutput(1, "^C") // the tty flushes input that comes before it has handled the ^C
        page.type(1, "echo after-\$((1+1))\r")
        waitForOutput(1, "after-2")
        rule.onNodeWithText("C-d").performClick()
        // After the echo the shell waits at an empty prompt, where C-d ends it with code 0.
        rule.waitFor(10_000) { page.js.contains("maskTerminal(1,'进程已退出 (code=0)')") }
    }

    @Test
    fun aResizeReachesTheShellsTerminal() {
        connect()
        // The arguments are columns, rows and pty id; stty size prints rows before columns, so
        // 100, 40 shows as 40 100.
        page.bridge.onTermResize(100, 40, 1)
        page.type(1, "stty size\r")
        waitForOutput(1, "40 100")
    }

    @Test
    fun tabsAreAddedSwitchedAndClosed() {
        connect()
        val dir = Files.createTempDirectory("relayterm").toRealPath().toString()
        // the tab bar's "+" is the one button here without a label
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        rule.waitForText("新建会话")
        rule.onNodeWithText("工作目录").performTextReplacement(dir)
        rule.onNodeWithText("新建话题会话").performClick()
        rule.waitFor(10_000) { tabs.size == 2 }
        // The new tab becomes active at index 1.
        assertEquals(1, page.viewModel.uiState.value.activeTabIndex)

        // the left of the chip: the close icon's 48dp touch target covers the middle of a short title
        rule.onNodeWithText(stub.homeDir.substringAfterLast('/')).performTouchInput { click(percentOffset(0.1f, 0.5f)) }
        assertEquals(0, page.viewModel.uiState.value.activeTabIndex)
        // Tab index 0 maps to terminal 1.
        assertEquals("switchTerminal(1)", page.js.last())

        // Index 1 is the second tab's close button, and closing it removes terminal 2.
        rule.onAllNodesWithContentDescription("关闭")[1].performClick()
        rule.waitFor { tabs.size == 1 }
        assertTrue(page.js.contains("removeTerminal(2)"))
    }

    @Test
    fun theHeaderShowsTheRoundTripTime() {
        connect()
        // The round-trip time is measured only after connecting, so the test waits up to 15 s for
        // a nonzero value before looking for it in the header.
        rule.waitFor(15_000) { page.viewModel.uiState.value.rttMs > 0 }
        rule.waitForText("${page.viewModel.uiState.value.rttMs}ms")
    }
}
