/*
 * Base class for the app-flow tests. Each test starts MainActivity through the Compose rule with
 * saved hosts cleared first, and TestRelay's app connection is disconnected afterwards, so no host
 * or session carries into the next test.
 */
package com.melmeza.relayterm

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Drives MainActivity from its start against the stand-in: no saved hosts before, the app's connection closed after. */
abstract class AppFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    protected val stub = TestRelay.stub

    @Before
    fun noSavedHosts() = TestRelay.clearSavedHosts()

    @After
    fun disconnect() = TestRelay.appConnection.disconnect()
}
