/*
 * Tests ConnectDialog by replacing MainActivity's content with the dialog alone and recording
 * every onConnect call in connects. A code handed in by the agent is shown read-only and connects
 * as given. A blank code blocks connecting until the user types one into the pairing-code field.
 */
package com.melmeza.relayterm

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melmeza.relayterm.ui.components.ConnectDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent connect dialog's rules for the pairing code. */
@RunWith(RobolectricTestRunner::class)
class ConnectDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Each onConnect call is appended as code, directory and env map, so a test can assert exactly
     * which connects happened and in what order.
     */
    private val connects = mutableListOf<Triple<String, String, Map<String, String>>>()

    /** The dialog alone, in place of the app's content. */
    private fun show(agentCode: String) = rule.runOnUiThread {
        // setContent must run on the UI thread. It replaces the activity's whole composition, so
        // no app screen lies beside the dialog and text lookups match only the dialog's nodes.
        rule.activity.setContent {
            ConnectDialog(agentCode, "/home/me", "m-1", "linux", onCancel = {}, onConnect = { c, d, e -> connects += Triple(c, d, e) })
        }
    }

    @Test
    fun aCodeTheAgentGaveCannotBeEdited() {
        show("123456")
        rule.onNodeWithText("123456").assert(SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, false))
        rule.onNodeWithText("连接").performClick()
        // Untouched, the dialog passes the directory it was given and an empty env map.
        assertEquals(listOf(Triple("123456", "/home/me", emptyMap<String, String>())), connects)
    }

    @Test
    fun aBlankCodeConnectsNothingUntilOneIsTyped() {
        show("")
        // With a blank code the connect click does nothing, so connects stays empty.
        rule.onNodeWithText("连接").performClick()
        assertEquals(emptyList<Any>(), connects)
        rule.onNodeWithText("配对码 (6-8位数字)").performTextInput("654321")
        rule.onNodeWithText("连接").performClick()
        assertEquals("654321", connects.single().first)
    }
}
