package com.cyrelix.vpn.ui

import android.Manifest
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.MainActivity
import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.logIn
import com.cyrelix.vpn.domain.model.ConnectionMode
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

const val EMAIL = "main@example.test"

val testApp: CyreLixApplication get() = ApplicationProvider.getApplicationContext()
val container get() = testApp.container

/** Logs in as an earlier run of the app would have, then starts MainActivity, which restores it to Main. */
fun startLoggedIn(backend: StubBackendRule, before: suspend () -> Unit = {}): ActivityScenario<MainActivity> {
    runBlocking {
        // The DataStores outlive a test in this JVM, so the stores the tests change start from their defaults.
        container.vpnConsentStore.setAccepted(false)
        container.connectionModeStore.setConnectionMode(ConnectionMode.Vpn)
        container.killSwitchStore.setKillSwitchEnabled(false)
        container.logIn(backend, EMAIL)
        before()
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** What the system grants a user who allowed notifications and VPN use before. */
fun grantSystemPermissions() {
    shadowOf(testApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    ShadowVpnService.setPrepareResult(null)
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String) = waitUntil(10_000) { shows(text) }
