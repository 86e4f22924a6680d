/*
 * Drives the app from login through the host list, against the relay at stub.address. Most tests
 * log in and then act on the agent list or the add-host dialog through helpers.
 * withAnotherController pairs a second ConnectionManager so that the agent's connection count
 * changes. saveHost and addHost fill in and submit the dialog. The tests find nodes by the app's
 * visible labels, so changing a label also means changing it here.
 */
package com.melmeza.relayterm

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.melmeza.relayterm.network.ConnectionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/** Log in, the agent list and its refreshes, saved hosts and the connection test, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class HostListFlowTest : AppFlowTest() {

    @Test
    fun rightPasswordShowsTheHostListWithTheAgent() {
        rule.login()
        rule.waitForText("在线 Agent (1)")
        // The agent row shows code, owner and version; a second line shows the OS and the first
        // eight characters of the machine id; then comes the home directory.
        rule.onNodeWithText("识别码 ${stub.code} · ${stub.owner} · v${stub.appVersion}").assertExists()
        rule.onNodeWithText("${stub.os} · ${stub.machineId.take(8)}").assertExists()
        rule.onNodeWithText(stub.homeDir).assertExists()
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOnLogin() {
        rule.login(password = "wrong")
        rule.waitForText("用户名或密码错误")
        rule.onNodeWithText("登录").assertExists()
    }

    @Test
    fun anAddressWhereNothingListensShowsTheErrorAndStaysOnLogin() {
        // The port is released before the login, so nothing listens there and the connect fails
        // with its own error text.
        val closedPort = ServerSocket(0).use { it.localPort }
        rule.login(address = "localhost:$closedPort")
        rule.waitForText("Failed to connect", substring = true)
        rule.onNodeWithText("登录").assertExists()
        // No agent-list header appears, so the failed login never left the login screen.
        assertFalse(rule.hasText("在线 Agent", substring = true))
    }

    /** Another controller pairs with the agent while [block] runs: its controller_count goes 0 → 1. */
    private fun withAnotherController(block: () -> Unit) {
        rule.login()
        // Waiting for count 0 first makes sure the list shows the agent before the second
        // controller joins, so a later 1 can only come from that controller.
        rule.waitForText("连接 0", substring = true)
        val controller = ConnectionManager()
        // getOrThrow fails the test at once if the second controller cannot pair.
        runBlocking { controller.connect(stub.address, stub.code) }.getOrThrow()
        try {
            block()
        } finally {
            controller.disconnect()
        }
    }

    @Test
    fun refreshShowsAChangedFieldOfTheAgent() = withAnotherController {
        rule.onNodeWithContentDescription("刷新").performClick()
        // well before the next 5 s auto-refresh
        rule.waitForText("连接 1", substring = true, timeoutMs = 2_000)
    }

    @Test
    fun theListRefreshesByItselfEveryFiveSeconds() = withAnotherController {
        // The 12 s limit spans more than two 5 s refresh periods and there is no tap on refresh,
        // so only the automatic refresh can show the new count.
        rule.waitForText("连接 1", substring = true, timeoutMs = 12_000)
    }

    @Test
    fun aSavedHostIsListedAgainAfterTheActivityIsRecreated() {
        rule.login()
        saveHost("Build box", stub.address, stub.code)
        // Recreating the activity drops its in-memory state, so seeing the host again after the
        // second login shows it was read back from storage.
        rule.activityRule.scenario.recreate()
        rule.login()
        rule.waitForText("Build box")
    }

    @Test
    fun aBlankFieldShowsTheErrorAndSavesNothing() {
        rule.login()
        // With an empty name the name field is never typed into, and that blank field is what
        // triggers the error.
        addHost("", stub.address, stub.code)
        rule.waitForText("所有字段都必须填写")
        rule.onNodeWithText("取消").performClick()
        // Cancelling after the error leaves zero saved hosts, so the refused save wrote nothing.
        rule.waitForText("已保存主机 (0)")
    }

    @Test
    fun swipingASavedHostDeletesIt() {
        rule.login()
        saveHost("Old box", stub.address, stub.code)
        rule.onNodeWithText("Old box").performTouchInput { swipeLeft() }
        rule.waitForText("已保存主机 (0)")
        assertFalse(rule.hasText("Old box"))
    }

    @Test
    fun connectionTestPairsTheFirstSavedHostOverQuic() {
        rule.login()
        saveHost("Build box", stub.address, stub.code)
        // The button labelled T runs the connection test; the test name says it uses the first
        // saved host.
        rule.onNodeWithText("T").performClick()
        rule.waitForText("✅ QUIC配对成功!", substring = true)
        rule.onNodeWithText("machine_id: ${stub.machineId}", substring = true).assertExists()
    }

    @Test
    fun connectionTestWithAWrongCodeShowsTheRelaysError() {
        rule.login()
        // The relay rejects this code, so the result line carries the relay's own error text.
        saveHost("Build box", stub.address, "000000")
        rule.onNodeWithText("T").performClick()
        rule.waitForText("❌ invalid code", substring = true)
    }

    @Test
    fun connectionTestWithNoSavedHostSaysSo() {
        rule.login()
        // Waiting for the agent list first makes sure the screen has loaded, so the message comes
        // from having no saved host, not from an unfinished load.
        rule.waitForText("在线 Agent (1)")
        rule.onNodeWithText("T").performClick()
        rule.waitForText("没有可用的机器配置", substring = true)
    }

    /** Saves a host and waits for the dialog to close: the list shows the host before that. */
    private fun saveHost(name: String, address: String, code: String) {
        addHost(name, address, code)
        rule.waitForText(name)
        rule.waitFor { !rule.hasText("新增 Agent 主机") }
    }

    private fun addHost(name: String, address: String, code: String) {
        rule.waitForText("＋ 添加主机")
        rule.onNodeWithText("＋ 添加主机").performClick()
        rule.waitForText("新增 Agent 主机")
        if (name.isNotEmpty()) rule.onNodeWithText("名称").performTextInput(name)
        // Replacement clears whatever the server field holds before typing, while the other fields
        // are only typed into.
        rule.onNodeWithText("RelayTerm 服务器").performTextReplacement(address)
        rule.onNodeWithText("Agent 识别码").performTextInput(code)
        rule.onNodeWithText("保存").performClick()
    }
}
