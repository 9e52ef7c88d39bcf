/*
 * Tests the Settings and About screens once startLoggedIn has stored a session and launched
 * MainActivity. openFromDrawer reaches each screen: it waits for the main screen's Connect button,
 * opens the Menu drawer, clicks the item and waits for text the target screen shows. Links are
 * checked through nextOpenedUrl, which takes the next activity the application started, asserts
 * that it is an ACTION_VIEW intent and returns its data string. That queue is consumed in order,
 * so each click that opens something needs exactly one read before the next click.
 */
package com.cyrelix.vpn.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cyrelix.vpn.StubBackendRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Settings and About as the main screen's drawer opens them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsAboutTest {
    /**
     * Order 0 makes the backend rule the outer one, so its server is running before the compose
     * rule starts. createEmptyComposeRule launches no activity itself, which leaves the launch to
     * startLoggedIn in each test.
     */
    @get:Rule(order = 0) val backend = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun openFromDrawer(item: String, firstShown: String) {
        compose.waitFor("Connect")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitFor(item)
        compose.onNodeWithText(item).performScrollTo().performClick()
        compose.waitFor(firstShown)
    }

    /**
     * nextStartedActivity is null if nothing was started, so calling this before the click has
     * started an activity fails the test.
     */
    private fun nextOpenedUrl() = shadowOf(testApp).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString

    @Test
    fun settingsShowsAccountAndPlanAndOpensPricingWhenInactive() {
        // The before block runs after the log-in, so the plan with an expiry one day in the past
        // is set on the account that was just logged in.
        startLoggedIn(backend) { backend.server.setPlan(EMAIL, "Pro", Instant.now().minus(1, ChronoUnit.DAYS)) }
        openFromDrawer("Settings", EMAIL)
        compose.onNodeWithText("Pro").assertExists()
        // This uses waitFor rather than assertExists because the plan status may appear after the
        // e-mail that openFromDrawer already waited for.
        compose.waitFor("No active plan")
        compose.onNodeWithText("Open pricing").performClick()
        assertEquals("https://cyrelix.example/en/pricing", nextOpenedUrl())
    }

    @Test
    fun settingsStoresTheKillSwitch() {
        startLoggedIn(backend)
        openFromDrawer("Settings", "Kill switch")
        // The first toggleable node is taken to be the kill switch. startLoggedIn reset the store
        // to false, so one click should turn it on.
        compose.onAllNodes(isToggleable())[0].performClick()
        // The store is read again on each poll, so the test passes as soon as the write reaches
        // the DataStore, within 10 seconds.
        compose.waitUntil(10_000) { runBlocking { container.killSwitchStore.killSwitchEnabled.first() } }
    }

    @Test
    fun aboutOpensItsLinksAndTheStoreListing() {
        startLoggedIn(backend)
        openFromDrawer("About", "Privacy policy")
        // mapOf keeps insertion order, and each button's intent is read before the next button is
        // clicked, so every URL is matched to its own button.
        mapOf(
            "Privacy policy" to "https://cyrelix.example/privacy",
            "Delete account" to "https://cyrelix.example/account/delete",
            "Open-source licences" to "https://github.com/SagerNet/sing-box",
            "Check for updates" to "market://details?id=com.cyrelix.vpn",
        ).forEach { (button, url) ->
            compose.onNodeWithText(button).performClick()
            assertEquals(url, nextOpenedUrl())
        }
    }

    @Test
    fun checkForUpdatesFallsBackToTheBrowserListingThenToAToast() {
        startLoggedIn(backend)
        openFromDrawer("About", "Check for updates")
        // From here only activities that something resolves can start: no store app, no browser.
        shadowOf(testApp).checkActivities(true)
        compose.onNodeWithText("Check for updates").performClick()
        // Nothing resolves either the store link or the web listing yet, so the first click ends
        // in the toast and starts no activity.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Could not open the store" }

        val web = "https://play.google.com/store/apps/details?id=com.cyrelix.vpn"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Registering a browser for exactly the web listing's VIEW intent makes that one intent
        // resolvable, so the second click opens the web listing.
        shadowOf(testApp.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        compose.onNodeWithText("Check for updates").performClick()
        assertEquals(web, nextOpenedUrl())
    }
}
