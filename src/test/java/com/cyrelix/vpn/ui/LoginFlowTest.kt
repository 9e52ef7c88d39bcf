package com.cyrelix.vpn.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.MainActivity
import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.logIn
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import java.time.Duration

/** Start, the login jobs and log out, from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginFlowTest {
    @get:Rule(order = 0) val backend = StubBackendRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val email = "user@example.test"

    private fun waitForMain() = app.waitUntil(10_000) {
        app.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty()
    }
    private fun field(label: String) = app.onNode(hasSetTextAction() and hasText(label))

    /** Welcome -> Log in -> (tab) -> identity -> Send code; returns the code the backend "sent". */
    private fun sendCode(tab: String?, label: String, typed: String, identity: String): String {
        app.waitFor("Join")
        app.onNodeWithText("Log in").performClick()
        tab?.let { app.onNodeWithText(it).performClick() }
        field(label).performTextInput(typed)
        app.onNodeWithText("Send code").performClick()
        app.waitUntil(10_000) { backend.server.lastCode(identity) != null }
        app.waitFor("Verify")
        return backend.server.lastCode(identity)
    }

    /** Welcome -> Log in -> Log in with Google; returns the intent that opens the browser. */
    private fun startGoogleSignIn(): Intent {
        app.waitFor("Join")
        app.onNodeWithText("Log in").performClick()
        app.onNodeWithText("Log in with Google").performScrollTo().performClick()
        app.waitFor("Open the browser again")
        return shadowOf(app.activity.application).nextStartedActivity
    }

    private fun verify(code: String) {
        field("Code").performTextInput(code)
        app.onNodeWithText("Verify").performScrollTo().performClick()
    }

    /** Logs in through the app's use case, as an earlier run of the app would have. */
    private fun storeSession() = runBlocking {
        (app.activity.application as CyreLixApplication).container.logIn(backend, email)
    }

    @Test
    fun loggedOutStartShowsWelcome() {
        app.waitFor("Join")
        app.onNodeWithText("Log in").assertExists()
    }

    @Test
    fun emailCodeLoginOpensMain() {
        verify(sendCode(null, "E-mail", email, email))
        waitForMain()
    }

    @Test
    fun telegramCodeLoginSendsTheNormalisedPhoneAndOpensMain() {
        // No "+": the number is read in the default country (US for the test's en-US locale).
        verify(sendCode("Telegram", "Phone number", "(555) 123-4567", "+15551234567"))
        waitForMain()
    }

    @Test
    fun resendWorksOnceTheCooldownHasRunOut() {
        sendCode(null, "E-mail", email, email)
        app.onNodeWithText("Resend code in 30 s").assertIsNotEnabled()
        app.mainClock.advanceTimeBy(31_000) // the count-down runs on Compose's clock
        app.onNodeWithText("Resend code").performScrollTo().performClick()
        app.waitFor("Resend code in 30 s")
        verify(backend.server.lastCode(email))
        waitForMain()
    }

    @Test
    fun wrongCodeShowsItsErrorAndStays() {
        val code = sendCode(null, "E-mail", email, email)
        verify(if (code == "000000") "111111" else "000000")
        app.waitFor("HTTP 400 Bad Request") // the stand-in's answer, as the use case passes it on
        app.onNodeWithText("Verify").assertExists()
    }

    @Test
    fun googleBrowserLoginOpensMain() {
        val intent = startGoogleSignIn()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        URL(intent.dataString).readText() // the browser opens the consent page
        // Between polls the view model waits on the main looper, whose clock only moves when told.
        app.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            app.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun codeLoginStartedDuringAGoogleSignInIsNotOverriddenByIt() {
        val consent = startGoogleSignIn().dataString
        field("E-mail").performTextInput(email)
        app.onNodeWithText("Send code").performClick()
        app.waitFor("Verify")
        URL(consent).readText() // the abandoned Google sign-in is then finished in the browser
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100)
        }
        app.onNodeWithText("Verify").assertExists()
        assertTrue(app.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isEmpty())
    }

    @Test
    @Config(qualifiers = "w1400dp-h900dp")
    fun wideWelcomeKeepsItsPanesWithinTheTabletWidth() {
        app.waitFor("Join")
        // Within the 980dp cap centred in 1400dp, the buttons' pane runs from 258dp and its centre
        // is near 442dp; spread over the whole window it would be near 324dp.
        val join = app.onNodeWithText("Join").getBoundsInRoot()
        assertTrue((join.left + join.right) / 2 > 400.dp)
    }

    @Test
    fun storedSessionIsRestoredToMain() {
        app.waitFor("Join")
        storeSession()
        app.activityRule.scenario.recreate()
        waitForMain()
    }

    @Test
    fun logOutReturnsToWelcome() {
        app.waitFor("Join")
        storeSession()
        app.activityRule.scenario.recreate()
        waitForMain()
        app.onNodeWithContentDescription("Menu").performClick()
        app.onNodeWithText("Settings").performScrollTo().performClick()
        app.waitFor("Log out")
        app.onNodeWithText("Log out").performScrollTo().performClick()
        app.waitFor("Join")
    }

    @Test
    fun playUpdateCheckOnResumeRecordsItsTime() {
        val prefs = app.activity.getPreferences(Context.MODE_PRIVATE)
        app.waitUntil(10_000) { prefs.getLong("last_play_app_update_check_ms", 0L) > 0L }
    }
}
