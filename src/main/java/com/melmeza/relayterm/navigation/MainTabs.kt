package com.melmeza.relayterm.navigation

/**
 * Tab indices run consecutively from zero; each value must stay distinct.
 */
object MainTabs {
    const val HOSTS = 0
    const val SESSIONS = 1
    const val TERMINAL = 2
    // SETTINGS는 별도 라우트로 처리
}
