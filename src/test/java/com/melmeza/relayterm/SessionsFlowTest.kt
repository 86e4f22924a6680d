/*
 * Drives the sessions side of the app: the bottom bar's three tabs, the settings page that covers
 * them, and the sessions list with its new-session dialog, env editor and directory browser.
 * onHostList and onSessions tell the screens apart by their header texts. newSession walks the
 * dialog from the sessions tab. Tests that need a live agent start from rule.connect, which
 * returns a TerminalPage exposing the tabs, the view model and the calls recorded in page.js.
 */
package com.melmeza.relayterm

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** The bottom tab bar, sessions, the directory browser, the new session dialog and settings, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SessionsFlowTest : AppFlowTest() {

    /**
     * Both checks match substrings because the headers carry counts after the label.
     */
    private fun onHostList() = rule.hasText("在线 Agent", substring = true)
    /**
     * The sessions screen shows either its session count or, with no agent, the not-connected
     * message, so either text means that screen is up.
     */
    private fun onSessions() = rule.hasText("会话 (", substring = true) || rule.hasText("未连接 Agent", substring = true)

    /** From the sessions screen: "+" opens NewSessionDialog; the path is typed and the session created. */
    private fun newSession(page: TerminalPage, path: String) {
        rule.onNodeWithText("会话列表").performClick()
        rule.onNodeWithContentDescription("新建会话").performClick()
        rule.waitForText("新建会话")
        rule.onNodeWithText("工作目录").performTextReplacement(path)
        rule.onNodeWithText("新建话题会话").performClick()
        // Returns once the dialog has closed or the directory error has appeared, so the helper
        // serves both the accepted-path and refused-path tests.
        rule.waitFor { !rule.hasText("新建话题会话") || rule.hasText("目录不存在", substring = true) }
    }

    @Test
    fun theBottomBarSwitchesTheBodyAndSettingsCoverIt() {
        rule.loginAndLoadThePage()
        rule.onNodeWithText("会话列表").performClick()
        // Each switch also checks that the previous screen is gone, not only that the new one
        // appeared.
        rule.waitFor { onSessions() && !onHostList() }
        rule.onNodeWithText("终端").performClick()
        rule.waitFor { !onSessions() && !onHostList() }
        rule.onNodeWithText("机器列表").performClick()
        rule.waitFor { onHostList() }

        rule.onNodeWithContentDescription("设置").performClick()
        rule.waitForText("设置")
        // The settings page also covers the bottom bar, so the bar's labels are gone.
        assertFalse(rule.hasText("会话列表"))
        // Several nodes can carry the back description, and the test taps the last one found.
        rule.onAllNodesWithContentDescription("返回").onLast().performClick()
        rule.waitFor { onHostList() && rule.hasText("会话列表") }
    }

    @Test
    fun settingsOpenFromTheSessionsScreenAndBackReturnsToIt() {
        rule.loginAndLoadThePage()
        rule.onNodeWithText("会话列表").performClick()
        rule.onNodeWithContentDescription("设置").performClick()
        // Settings also hides the sessions screen, and back must return to the sessions tab rather
        // than to the host list.
        rule.waitFor { rule.hasText("设置") && !onSessions() }
        rule.onAllNodesWithContentDescription("返回").onLast().performClick()
        rule.waitFor { onSessions() }
    }

    @Test
    fun notConnectedTheSessionsScreenSaysSoAndOffersNoNewSession() {
        rule.loginAndLoadThePage()
        rule.onNodeWithText("会话列表").performClick()
        rule.waitForText("未连接 Agent", substring = true)
        // With no agent connected, the new-session button is not composed at all.
        rule.onNodeWithContentDescription("新建会话").assertDoesNotExist()
    }

    @Test
    fun sessionsAreTheTerminalsTabsAndATapSwitchesToOne() {
        val page = rule.connect()
        newSession(page, "/tmp")
        // The tab opened by the connect plus the new one make two.
        rule.waitFor { page.tabs.size == 2 }
        rule.onNodeWithText("会话列表").performClick()
        rule.waitForText("会话 (2)")
        // the session row (title and cwd), not the terminal's tab chip beneath the screen
        rule.onNode(hasText(stub.homeDir.substringAfterLast('/')) and hasText(stub.homeDir)).performClick()
        rule.waitFor { !onSessions() }
        // Tapping the home-directory session selects tab index 0, and the page is told to switch
        // to terminal 1: tab indexes count from 0, pty ids from 1.
        assertEquals(0, page.viewModel.uiState.value.activeTabIndex)
        assertEquals("switchTerminal(1)", page.js.last())
    }

    @Test
    fun aPathThatIsNotADirectoryIsRefusedAndCreatesNothing() {
        val page = rule.connect()
        newSession(page, "/nonexistent/dir")
        rule.waitForText("目录不存在: /nonexistent/dir")
        // Only the connect's tab exists, so the refused path created nothing.
        assertEquals(1, page.tabs.size)
    }

    @Test
    fun theEnvEditorsRowsAndPresetsReachTheNewSession() {
        val page = rule.connect()
        rule.onNodeWithText("会话列表").performClick()
        rule.onNodeWithContentDescription("新建会话").performClick()
        rule.onNodeWithText("工作目录").performTextReplacement("/tmp")
        // The env header shows its row count and an arrow, ▸ when collapsed and ▾ when expanded.
        rule.onNodeWithText("环境变量 (0) ▸").performClick()
        rule.onNodeWithText("➕ add variable").performClick()
        rule.onNodeWithText("▾ presets").performClick()
        rule.onNodeWithText("claude").performClick()
        rule.waitForText("环境变量 (3) ▾")
        rule.onNodeWithText("新建话题会话").performClick()
        rule.waitFor { page.tabs.getOrNull(1)?.ready == true }
        // The escaped dollar sends a literal $ so the remote shell expands the variable, the angle
        // brackets mark where its value starts and ends, and \r acts as Enter.
        page.type(2, "echo \"<\$ANTHROPIC_BASE_URL>\"\r")
        // The new session is pty 2, and its output must show the preset's value, which proves the
        // env reached the shell.
        rule.waitFor { page.output(2).contains("<YOUR_ENDPOINT>") }
    }

    @Test
    fun aSessionInADirectoryThatHasATabSwitchesToIt() {
        val page = rule.connect()
        newSession(page, "/tmp")
        rule.waitFor { page.tabs.size == 2 }
        newSession(page, stub.homeDir)
        // Asking for the home directory, which the first tab already uses, switches back to index
        // 0 instead of opening a third tab.
        rule.waitFor { page.viewModel.uiState.value.activeTabIndex == 0 }
        assertEquals(2, page.tabs.size)
    }

    @Test
    fun theDirectoryBrowserGoesUpAndIntoFoldersAndOffersANewSessionThere() {
        // A fresh folder under /tmp gives the browser a known child name to scroll to.
        val dir = Files.createTempDirectory(File("/tmp").toPath(), "relayterm-browse").toString()
        val page = rule.connect()
        rule.onNodeWithText("会话列表").performClick()
        rule.waitForText("目录 ${stub.homeDir}")
        rule.onNodeWithText("..").performClick()
        // Reaching / with one step up relies on stub.homeDir sitting directly under the root.
        rule.waitForText("目录 /")
        // The list is the node that can scroll to a child and has a vertical scroll range. It is a
        // lambda so that each use looks the node up again after recomposition.
        val list = { rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)) }
        list().performScrollToNode(hasText("tmp"))
        rule.onNodeWithText("tmp").performScrollTo().performClick()
        // the list keeps its scroll position, past the "目录" title
        rule.waitFor { page.viewModel.uiState.value.currentDirPath == "/tmp" }
        list().performScrollToNode(hasText(dir.substringAfterLast('/')))
        // A long press opens the folder's menu with the new-session entry, whereas a tap would
        // enter the folder.
        rule.onNodeWithText(dir.substringAfterLast('/')).performScrollTo().performTouchInput { longClick() }
        rule.onNodeWithText("在此新建会话").performClick()
        rule.waitForText("新建会话")
        // The dialog opens with the pressed folder's full path already filled in.
        rule.onNodeWithText(dir).assertExists()
        rule.onNodeWithText("新建话题会话").performClick()
        rule.waitFor { page.tabs.size == 2 }
        assertEquals(dir, page.tabs[1].cwd)
        // The new tab is pty 2, and the page was asked to create that terminal.
        assertTrue(page.js.contains("createTerminal(2)"))
    }
}
