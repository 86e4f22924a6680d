/*
 * Logs in to the admin server and then fetches its agent list, writing the outcome into the
 * caller's Compose states so the login screen recomposes. The loading flag is cleared on each of
 * the three outcomes.
 */
package com.melmeza.relayterm

import androidx.compose.runtime.MutableState
import com.melmeza.relayterm.network.AgentInfo

/** 登录并获取机器列表 */
internal suspend fun loginAndFetchAgents(
    addr: String,
    user: String,
    pass: String,
    agentList: MutableState<List<AgentInfo>>,
    isLoggedIn: MutableState<Boolean>,
    loginLoading: MutableState<Boolean>,
    loginError: MutableState<String>
) {
    // The agent fetch runs only after a successful login, and isLoggedIn turns true only when both
    // calls succeed; any failure leaves it false and sets an error message.
    globalAdminApi.login(addr, user, pass).fold(
        { _ ->
            globalAdminApi.fetchAgents(addr).fold(
                { agents ->
                    agentList.value = agents
                    isLoggedIn.value = true
                    loginLoading.value = false
                },
                { e ->
                    loginError.value = "获取机器列表失败: ${e.message}"
                    loginLoading.value = false
                }
            )
        },
        { e ->
            loginError.value = e.message ?: "登录失败"
            loginLoading.value = false
        }
    )
}
