/*
 * Starts MainActivity under Robolectric with native graphics and checks that the login form's
 * labels, its address placeholder and its login button are displayed. It then prints every visible
 * text and saves a PNG of the root node for inspection.
 */
package com.melmeza.relayterm

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: MainActivity starts on the login screen; prints it and writes target/screen-login.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLoginScreen() {
        rule.onNodeWithText("服务器地址").assertIsDisplayed()
        // The placeholder text being shown means the address field starts empty.
        rule.onNodeWithText("203.0.113.10:9090").assertIsDisplayed()
        rule.onNodeWithText("用户名").assertIsDisplayed()
        rule.onNodeWithText("密码").assertIsDisplayed()
        rule.onNodeWithText("登录").assertIsDisplayed()

        println("Screen shows: " + rule.screenTexts().joinToString(" | "))
        // The path is relative, so the file lands under the test's working directory, and the
        // target directory must already exist for the output stream to open.
        val png = File("target/screen-login.png")
        // NATIVE graphics mode lets captureToImage render real pixels. PNG is lossless, so the
        // quality value 100 has no effect.
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
