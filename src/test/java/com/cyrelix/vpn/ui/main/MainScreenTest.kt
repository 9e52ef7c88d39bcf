/*
 * Tests the main screen through MainActivity after startLoggedIn has launched it with a stored
 * session. It covers server-list loading and Retry, picking a server, the consent dialog,
 * connecting in VPN and proxy modes, the second-device conflict, sharing and the language list.
 * Connect tests follow one path: permissions, selected server and consent are prepared, a Connect
 * click makes the app start a service, and deliverToService hands that intent to ServiceHost so
 * the service's start command runs. Services' timed work runs on Robolectric's paused main looper,
 * so these tests move that looper's clock themselves while they wait.
 */
package com.cyrelix.vpn.ui.main

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyrelix.vpn.BuildConfig
import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.data.api.HmacIssueRequest
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.localization.AppLocaleManager
import com.cyrelix.vpn.ui.EMAIL
import com.cyrelix.vpn.ui.container
import com.cyrelix.vpn.ui.grantSystemPermissions
import com.cyrelix.vpn.ui.shows
import com.cyrelix.vpn.ui.startLoggedIn
import com.cyrelix.vpn.ui.testApp
import com.cyrelix.vpn.ui.waitFor
import com.cyrelix.vpn.vpn.CyreLixVpnService
import com.cyrelix.vpn.vpn.ServiceHost
import com.cyrelix.vpn.vpn.ShadowTunBuilder
import com.cyrelix.vpn.vpn.awaitMain
import com.cyrelix.vpn.vpn.grantVpnDevice
import com.cyrelix.vpn.vpn.onAndroid9
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.StubBackend
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.time.Duration

/** The drawer MainScreen's jobs, from MainActivity as CyreLixApp shows it, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    @get:Rule(order = 0) val backend = StubBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * There is one host per test instance, so the service controllers it builds last exactly as
     * long as the test and stopServices destroys them afterwards.
     */
    private val services = ServiceHost()

    @After
    fun stopServices() = services.destroyAll()

    /**
     * Matches a node whose text includes a value such as "42 ms". Combined with a server name, it
     * checks that this server's row shows a ping.
     */
    private val pingShown = SemanticsMatcher("shows a ping") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d+ ms")) } == true
    }

    /**
     * This runs inside startLoggedIn's before block, after the stores were reset. A Connect click
     * then needs no server choice and shows no disclosure dialog.
     */
    private suspend fun readyToConnect() {
        container.selectedServerStore.setSelected("1", "Frankfurt 1")
        container.vpnConsentStore.setAccepted(true)
    }

    @Test
    fun serverListShowsPingAndLoadAndRetryReloadsAfterAnError() {
        // The server is stopped after logIn, so the first server-list request fails and the screen
        // offers Retry.
        startLoggedIn(backend) { backend.server.stop() }
        compose.waitFor("Retry")
        // The new backend listens on the port taken from API_BASE_URL, so the app's requests reach
        // it unchanged. The test then logs in against it through the use case, using the code this
        // backend issued.
        val again = StubBackend.start(URI(BuildConfig.API_BASE_URL).port)
        try {
            runBlocking {
                container.authenticateUserUseCase.sendCode(EMAIL)
                container.authenticateUserUseCase.verifyCode(EMAIL, again.lastCode(EMAIL), null)
            }
            // Retry reloads the list, and a load percentage appearing shows that the servers came
            // from the new backend.
            compose.onNodeWithText("Retry").performClick()
            compose.waitFor("Load 37%")
            // Helsinki comes without a ping from the server: its row shows the measured one.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Helsinki 1") and pingShown).fetchSemanticsNodes().size == 1 }
        } finally {
            // Stopping the server in finally frees its port even if a wait above times out.
            again.stop()
        }
    }

    @Test
    fun pickingAServerStoresAndShowsIt() {
        startLoggedIn(backend)
        compose.waitFor("Amsterdam 1")
        compose.onNodeWithText("Amsterdam 1").performClick()
        // The banner shows the name in capitals, so waiting for this form checks the banner and
        // not the list row.
        compose.waitFor("Server: AMSTERDAM 1")
        // The stored value is the id "2", not the displayed name, so the click records the
        // server's id.
        assertEquals("2", runBlocking { container.selectedServerStore.getSelectedServerId() })
    }

    @Test
    fun firstConnectAsksTheDisclosureAndOnlyAcceptStoresConsent() {
        startLoggedIn(backend) { container.selectedServerStore.setSelected("1", "Frankfurt 1") }
        compose.waitFor("Connect")
        compose.onNodeWithText("Connect").performClick()
        compose.waitFor("About the VPN connection")
        compose.onNodeWithText("Cancel").performClick()
        compose.waitFor("Connect")
        // Cancel must leave consent false, which startLoggedIn set before the launch. The second
        // Connect shows the dialog again, and only Accept stores true.
        assertFalse(runBlocking { container.vpnConsentStore.isAccepted() })

        compose.onNodeWithText("Connect").performClick()
        compose.waitFor("Accept")
        compose.onNodeWithText("Accept").performClick()
        compose.waitFor("Connect")
        assertTrue(runBlocking { container.vpnConsentStore.isAccepted() })
    }

    @Test
    fun connectWithoutAPlanShowsThePurchaseMessage() {
        // The VPN prepare call needs no dialog and notifications are already granted. No plan is
        // set, so the flow stops at the plan check.
        grantSystemPermissions()
        startLoggedIn(backend) { readyToConnect() }
        compose.waitFor("Connect")
        compose.onNodeWithText("Connect").performClick()
        compose.waitFor("An active plan is needed to connect. Buy one on the pricing page.")
        compose.onNodeWithText("Pricing").assertExists()
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class])
    fun connectWithAPlanReachesConnectedAndDisconnectReturns() {
        // grantVpnDevice reports an arm64-v8a ABI and clears the deny list, and ShadowTunBuilder
        // turns establish into a temp-file descriptor.
        grantVpnDevice()
        grantSystemPermissions()
        startLoggedIn(backend) {
            // A Pro plan with a null expiry lets this connect get past the plan check.
            backend.server.setPlan(EMAIL, "Pro", null)
            readyToConnect()
        }
        compose.waitFor("Connect")
        compose.onNodeWithText("Connect").performClick()
        // Robolectric only records started services, so the service does nothing until its intent
        // is delivered here.
        deliverToService()
        // The service's steps run on the main looper, whose clock moves only when the test moves it.
        compose.waitUntil(40_000) {
            // Each poll moves the looper's clock 200 ms and runs whatever came due, then checks
            // for Connected.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.shows("Connected")
        }
        compose.onNodeWithText("Disconnect").performClick()
        // Disconnect also reaches the service as a started intent, so it has to be delivered
        // before the state can change.
        deliverToService()
        compose.waitFor("Disconnected")
        compose.onNodeWithText("Connect").assertExists()
    }

    @Test
    fun proxyBelowAndroid10RunsTheBundledProgramUntilDisconnect() {
        grantVpnDevice()
        grantSystemPermissions()
        onAndroid9 {
            // Inside onAndroid9, SDK_INT reads 28. nativeLibraryDir is pointed at the directory
            // that installSingBoxProgram fills with libsing-box.so.
            testApp.applicationInfo.nativeLibraryDir = installSingBoxProgram()
            startLoggedIn(backend) {
                backend.server.setPlan(EMAIL, "Pro", null)
                readyToConnect()
                container.connectionModeStore.setConnectionMode(ConnectionMode.Proxy)
            }
            compose.waitFor("Connect")
            compose.onNodeWithText("Connect").performClick()
            deliverToService()
            // The program's start-up window is timed on the looper's clock, moved here at about real time.
            awaitMain { compose.shows("Connected") }
            val connected = container.vpnConnectionManager.connectionState.value as VpnConnectionState.Connected
            // The socket opens only if the program is listening on the reported port. The !! fails
            // the test if the Connected state carries no port.
            Socket(connected.proxyHost, connected.proxyPort!!).close()
            compose.onNodeWithText("Disconnect").performClick()
            repeat(2) { deliverToService() } // the stop goes to both services
            compose.waitFor("Disconnected")
            // Idle checks the manager's own state, not only the text on the screen.
            assertEquals(VpnConnectionState.Idle, container.vpnConnectionManager.connectionState.value)
            // The program was killed, and its port with it.
            awaitMain { runCatching { Socket(connected.proxyHost, connected.proxyPort!!).close() }.isFailure }
        }
    }

    @Test
    fun secondDeviceConflictContinueRevokesItAndConnects() {
        grantSystemPermissions()
        startLoggedIn(backend) {
            backend.server.setPlan(EMAIL, "Pro", null)
            readyToConnect()
            // Issuing an HMAC for another device id before the launch registers a second device on
            // the account, which makes the connect report a conflict.
            container.meApi.hmacIssue(HmacIssueRequest("androidmobile-other"))
        }
        compose.waitFor("Connect")
        compose.onNodeWithText("Connect").performClick()
        compose.waitFor("Another device is connected")
        compose.onNodeWithText("Continue").performClick()
        compose.waitUntil(10_000) { shadowOf(testApp).peekNextStartedService() != null }
        // The service intent is read without being delivered. The server id must be "1", the one
        // readyToConnect selected.
        assertEquals("1", shadowOf(testApp).nextStartedService.getStringExtra(CyreLixVpnService.EXTRA_SERVER_ID))
        val devices = runBlocking { container.meApi.getDevices().devices.map { it.id } }
        // The other device is missing from the list read afterwards, so Continue revoked it on the
        // backend.
        assertFalse("androidmobile-other" in devices)
    }

    @Test
    fun proxyModeIsStoredAndItsHintExpands() {
        startLoggedIn(backend) { container.vpnConsentStore.setAccepted(true) }
        compose.waitFor("Proxy")
        compose.onNodeWithText("Proxy").performClick()
        compose.waitFor("Show more")
        // first() returns the flow's current value, so this checks that the click stored Proxy
        // without waiting for a later change.
        assertEquals(ConnectionMode.Proxy, runBlocking { container.connectionModeStore.connectionMode.first() })
        compose.onNodeWithText("Show more").performClick()
        compose.waitFor("A local tunnel on this device carries the proxy. Apps that don't use the proxy are not carried.")
    }

    @Test
    fun shareStartsAChooserWithTheAppLink() {
        startLoggedIn(backend)
        compose.waitFor("Connect")
        compose.onNodeWithContentDescription("Share the app").performClick()
        val chooser = shadowOf(testApp).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Only the deprecated getParcelableExtra without a class argument exists before API 33, so
        // it is used here under a suppression.
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(BuildConfig.APP_WEBSITE_URL, shared.getStringExtra(Intent.EXTRA_TEXT))
        compose.waitFor("Link shared")
    }

    @Test
    fun drawerListsTheSupportedLanguages() {
        startLoggedIn(backend)
        compose.waitFor("Connect")
        compose.onNodeWithContentDescription("Menu").performClick()
        AppLocaleManager.supportedLanguages.forEach { compose.onNodeWithText(it.label).assertExists() }
        try {
            compose.onNodeWithText("Español").performClick()
            // The click writes the "es" tag asynchronously, so the store is polled until it holds
            // that tag.
            compose.waitUntil(10_000) { runBlocking { container.languageStore.languageTag.first() } == "es" }
        } finally {
            // startLoggedIn does not reset the language store, so finally restores the system tag
            // even when the wait fails.
            runBlocking { container.languageStore.setLanguageTag(AppLocaleManager.SYSTEM_LANGUAGE_TAG) }
        }
    }

    /** What installing the APK does for the bundled program: puts it, runnable, in the native library directory. */
    private fun installSingBoxProgram(): String {
        // This temp directory becomes nativeLibraryDir, so the app finds libsing-box.so in it as
        // if the APK had installed it.
        val dir = Files.createTempDirectory("native-lib").toFile()
        val java = File(System.getProperty("java.home"), "bin/java")
        File(dir, "libsing-box.so").apply {
            // The script runs the test's own JVM with the test class path on SingBoxProgram and
            // passes every argument through. The app can therefore start it like a native
            // executable, and setExecutable lets it run.
            writeText("#!/bin/sh\nexec '$java' -cp '${System.getProperty("java.class.path")}' io.nekohasekai.libbox.SingBoxProgram \"\$@\"\n")
            setExecutable(true)
        }
        return dir.path
    }

    /** Hands the next started service the intent the app started it with, as the system would. */
    private fun deliverToService() {
        // startNext dereferences the next started service, so it must not run before the app has
        // queued one, which can happen after the click returns.
        compose.waitUntil(10_000) { shadowOf(testApp).peekNextStartedService() != null }
        services.startNext()
    }
}
