/*
 * Checks the rules below the UI. These are what SingBoxConfigGenerator writes for each protocol,
 * mode and excluded-package list, parsed back with org.json; the service's retry after refused
 * credentials; and the timeouts of VpnEgressIpVerifier's baseline snapshot and of
 * waitForVpnRoutingReady. ShadowTunBuilder is active in every test, so a tunnel the service
 * establishes is a temp file. Tests that wait on background work use awaitMain, which moves the
 * main looper's clock while real time passes.
 */
package com.cyrelix.vpn.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.logIn
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.application.usecase.ConnectionResult
import com.cyrelix.vpn.data.api.HmacIssueRequest
import com.cyrelix.vpn.data.auth.getOrCreateDeviceId
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.Hysteria2Creds
import com.cyrelix.vpn.domain.model.TuicCreds
import com.cyrelix.vpn.domain.model.VlessCreds
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.infrastructure.network.VpnEgressIpVerifier
import com.cyrelix.vpn.infrastructure.network.waitForVpnRoutingReady
import com.cyrelix.vpn.infrastructure.singbox.SingBoxConfigGenerator
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class RuntimeRulesTest {
    @get:Rule val backend = StubBackendRule()
    private val app = ApplicationProvider.getApplicationContext<CyreLixApplication>()
    private val server = VpnServer("1", "Frankfurt 1", "Germany", "DE", "127.0.0.1")
    private val vless = VlessCreds("127.0.0.1", 443, "u-1", "xtls-rprx-vision", "cdn.example", "chrome", "pk", "ab")
    private val hysteria2 = Hysteria2Creds("127.0.0.1", 443, "pw", "cdn.example", "salamander", "ob")
    private val tuic = TuicCreds("127.0.0.1", 443, "u-2", "pw", "bbr", "cdn.example")
    /**
     * The credentials expire 3,600,000 ms (one hour) after now and carry only the protocols passed
     * in. ConnectionCredentials takes them in the order hysteria2, tuic, vless.
     */
    private fun creds(v: VlessCreds? = null, h: Hysteria2Creds? = null, t: TuicCreds? = null) =
        ConnectionCredentials(Date(System.currentTimeMillis() + 3_600_000), h, t, v)

    /**
     * These helpers turn org.json arrays into Kotlin lists so whole results can be compared with
     * assertEquals.
     */
    private fun JSONObject.list(key: String) = getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun JSONArray.strings() = List(length()) { getString(it) }

    @Test
    fun eachProtocolGivesItsOutboundAndProxyModeTestsThemAll() {
        for ((credentials, type) in listOf(creds(v = vless) to "vless", creds(h = hysteria2) to "hysteria2", creds(t = tuic) to "tuic")) {
            val config = SingBoxConfigGenerator.generateTunConfig(server, credentials)
            // checkConfig throws if libbox rejects the generated tunnel config, which fails the
            // test for that protocol.
            Libbox.checkConfig(config)
            val outbound = JSONObject(config).list("outbounds").first()
            assertEquals(type to "proxy", outbound.getString("type") to outbound.getString("tag"))
        }
        // The tunnel takes the preferred protocol only; the proxy puts all of them under urltest.
        val all = creds(vless, hysteria2, tuic)
        // With all three protocols the tunnel config holds vless and direct only, so vless is the
        // one taken.
        assertEquals(listOf("vless", "direct"), JSONObject(SingBoxConfigGenerator.generateTunConfig(server, all)).list("outbounds").map { it.getString("type") })
        // single also asserts that exactly one outbound is tagged "proxy". Its outbounds name the
        // three protocol outbounds in the order vless, hysteria2, tuic.
        val urltest = JSONObject(SingBoxConfigGenerator.generateProxyConfig(server, all, listenPort = 1080)).list("outbounds").single { it.getString("tag") == "proxy" }
        assertEquals(listOf("proxy-vless", "proxy-hysteria2", "proxy-tuic"), urltest.getJSONArray("outbounds").strings())
    }

    @Test
    fun tunAndProxyInboundsCarryTheExcludedPackages() {
        val excluded = listOf(app.packageName)
        // single asserts that the tunnel config has exactly one inbound.
        val tun = JSONObject(SingBoxConfigGenerator.generateTunConfig(server, creds(vless), excludedPackages = excluded)).list("inbounds").single()
        assertEquals("tun", tun.getString("type"))
        assertEquals(excluded, tun.getJSONArray("exclude_package").strings())
        assertFalse(tun.has("platform"))

        val proxy = JSONObject(SingBoxConfigGenerator.generateProxyConfig(server, creds(vless), listenPort = 1080, usePlatformHttpProxy = true, excludedPackages = excluded)).list("inbounds")
        assertEquals(listOf("tun", "mixed"), proxy.map { it.getString("type") })
        assertEquals(excluded, proxy[0].getJSONArray("exclude_package").strings())
        // The platform HTTP proxy points at port 1080, the same port the mixed inbound listens on.
        assertEquals(1080, proxy[0].getJSONObject("platform").getJSONObject("http_proxy").getInt("server_port"))
        assertEquals(1080, proxy[1].getInt("listen_port"))

        // Without the platform proxy (below Android 10) there is no tunnel, only the local port.
        val mixedOnly = JSONObject(SingBoxConfigGenerator.generateProxyConfig(server, creds(vless), listenPort = 1080)).list("inbounds")
        assertEquals(listOf("mixed"), mixedOnly.map { it.getString("type") })
        // Port 0 together with the platform proxy is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            SingBoxConfigGenerator.generateProxyConfig(server, creds(vless), listenPort = 0, usePlatformHttpProxy = true)
        }
    }

    @Test
    fun theServiceRetriesRefusedCredentialsOnceWithANewKey() = runBlocking {
        grantVpnDevice()
        val container = app.container
        container.logIn(backend, "ann@example.test")
        backend.server.setPlan("ann@example.test", "Pro", null)
        // A successful execute queues the service start that host.startNext runs below.
        assertEquals(ConnectionResult.Success::class, container.connectToServerUseCase.execute("1", ConnectionMode.Vpn)::class)
        // The server replaces the key after the use case's connect, so the service's first is refused (422).
        container.meApi.hmacIssue(HmacIssueRequest(getOrCreateDeviceId(app)))
        val host = ServiceHost()
        host.startNext()
        val state = container.vpnConnectionManager.connectionState
        // Waiting for either Connected or Failed ends the wait as soon as the service gives up,
        // rather than running to awaitMain's 20 s timeout.
        awaitMain { state.value is VpnConnectionState.Connected || state.value is VpnConnectionState.Failed }
        // Connected after a refused first attempt shows that the retry with the new key succeeded.
        assertEquals(VpnConnectionState.Connected("Frankfurt 1", ConnectionMode.Vpn), state.value)
        host.destroyAll()
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class, ShadowSilentEchoNetwork::class])
    fun theBaselineSnapshotEndsAtItsTimeoutWhenNoEchoHostAnswers() = runBlocking {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // The active network is given Wi-Fi capabilities before the snapshot, and
        // ShadowSilentEchoNetwork sends its connections to a port that never answers.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // Four hosts, each given 7 s to answer, are cut off by the snapshot's own 6 s.
        val started = System.currentTimeMillis()
        // null means no host returned a baseline address.
        assertNull(VpnEgressIpVerifier.snapshotBaselineIpv4(app))
        // The 9 s bound leaves slack over the snapshot's 6 s cut-off while staying below a single
        // host's 7 s timeout plus that slack.
        assertTrue(System.currentTimeMillis() - started < 9_000)
    }

    @Test
    fun routingIsNotReadyWhenNeitherTheEngineNorANewPublicIpConfirmsIt() {
        // The engine runs no service (no outbound connection) and the host has no VPN network:
        // both checks run out (25 s, 28 s).
        val engine = CommandServer(null, null).apply { start() }
        // The wait runs on an IO coroutine so that this thread is free to drive the main looper
        // through awaitMain.
        val ready = CoroutineScope(Dispatchers.IO).async { waitForVpnRoutingReady(this, app, "198.51.100.7") }
        // The clock moves 200 ms for each 20 ms of real time. The 28 s check therefore runs out
        // after about 2.8 s of real time, well inside the 40 s limit.
        awaitMain(timeoutMs = 40_000, clockStepMs = 200) { ready.isCompleted }
        engine.close()
        // getCompleted is false, meaning routing was reported as not ready.
        assertFalse(ready.getCompleted())
    }
}
