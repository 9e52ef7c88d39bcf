package com.cyrelix.vpn.vpn

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.logIn
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.application.usecase.ConnectionResult
import com.cyrelix.vpn.domain.model.ConnectionMode
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.StatusMessage
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The runtime jobs, from ConnectToServerUseCase through the services to the libbox stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class VpnRuntimeTest {
    @get:Rule val backend = StubBackendRule()
    private val app = ApplicationProvider.getApplicationContext<CyreLixApplication>()
    private val container = app.container
    private val state get() = container.vpnConnectionManager.connectionState.value
    private val email = "ann@example.test"
    private val host = ServiceHost()

    @Before fun device() = grantVpnDevice()

    @After fun stop() = host.destroyAll()

    private fun connect(mode: ConnectionMode, serverId: String = "1") = runBlocking {
        assertTrue(container.connectToServerUseCase.execute(serverId, mode) is ConnectionResult.Success)
        host.startNext()
        awaitMain { state is VpnConnectionState.Connected || state is VpnConnectionState.Failed }
    }

    private fun logInWithPlan() = runBlocking {
        container.logIn(backend, email)
        backend.server.setPlan(email, "Pro", null)
    }

    /** Runs the main looper for [ms] of real time, time enough for a connect left running to go on. */
    private fun runMainFor(ms: Long) = repeat((ms / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    /** Sends the app's disconnect to both services, as the system delivers it. */
    private fun disconnectBoth() {
        runBlocking { container.vpnConnectionManager.disconnect() }
        repeat(2) { host.startNext() }
    }

    @Test
    fun vpnConnectRunsTheGeneratedConfigOnTheEngine() {
        logInWithPlan()
        connect(ConnectionMode.Vpn)
        assertEquals(VpnConnectionState.Connected("Frankfurt 1", ConnectionMode.Vpn), state)
        // The config's exclude_package reached the engine, which opened the tunnel with it.
        assertEquals(listOf(app.packageName), ShadowTunBuilder.disallowed)
    }

    @Test
    fun proxyConnectListensOnTheLocalPort() {
        logInWithPlan()
        connect(ConnectionMode.Proxy)
        val connected = state as VpnConnectionState.Connected
        assertEquals(ConnectionMode.Proxy, connected.mode)
        Socket(connected.proxyHost, connected.proxyPort!!).close()
    }

    @Test
    fun disconnectEndsIdle() {
        logInWithPlan()
        connect(ConnectionMode.Vpn)
        runBlocking { container.vpnConnectionManager.disconnect() }
        host.startNext()
        awaitMain { state == VpnConnectionState.Idle }
        assertFalse(ShadowTunBuilder.established!!.fileDescriptor.valid())
    }

    @Test
    fun disconnectWhileTheConnectWaitsCancelsIt() {
        logInWithPlan()
        runBlocking { container.connectToServerUseCase.execute("1", ConnectionMode.Vpn) }
        host.startNext() // the connect now waits for its server lookup
        disconnectBoth()
        runMainFor(3_000)
        assertEquals(VpnConnectionState.Idle, state)
        assertEquals(0, backend.server.errorReports(email).size)
    }

    @Test
    fun proxyBelowAndroid10DisconnectDuringTheCredentialRequestEndsIdle() {
        logInWithPlan()
        onAndroid9 {
            runBlocking { container.connectToServerUseCase.execute("1", ConnectionMode.Proxy) }
            host.startNext() // CyreLixProxyService looks the server up on the IO threads
            Thread.sleep(1_000)
            shadowOf(Looper.getMainLooper()).idle() // and goes on into the credential request
            disconnectBoth()
            runMainFor(2_000)
            assertEquals(VpnConnectionState.Idle, state)
            assertEquals(0, backend.server.errorReports(email).size)
        }
    }

    @Test
    fun aLostTunnelFailsAndIsReported() {
        logInWithPlan()
        connect(ConnectionMode.Vpn)
        ShadowTunBuilder.established!!.close()
        awaitMain { state is VpnConnectionState.Failed }
        val message = (state as VpnConnectionState.Failed).message
        assertTrue(message, message.startsWith("sing-box service stopped\n"))
        awaitMain { backend.server.errorReports(email).isNotEmpty() }
        assertEquals(message, backend.server.errorReports(email).single()["message"].asString)
    }

    @Test
    fun telemetryPostsTheBytesReadFromTheTunnel() {
        logInWithPlan()
        connect(ConnectionMode.Vpn)
        // The client's first status is its baseline; its own next one comes 60 s later, so a
        // second client of the engine hands it statuses sooner.
        val telemetry = host.service(CyreLixVpnService::class.java).trafficTelemetry!!
        var statuses = 0
        val counting = object : CommandClientHandler by telemetry {
            override fun writeStatus(msg: StatusMessage) = telemetry.writeStatus(msg).also { statuses++ }
        }
        val status = CommandClient(counting, CommandClientOptions().apply { addCommand(1); statusInterval = 100 })
        status.connect()
        // Bytes go in only after a status has been taken as the baseline.
        awaitMain { statuses >= 2 }
        ShadowTunBuilder.tun.appendBytes(ByteArray(1500))
        awaitMain { backend.server.telemetryTotals(email)[0] == 1500L }
        status.disconnect()
    }

    @Test
    fun connectingAgainWhileConnectedSwitchesServerWithoutAFailure() {
        logInWithPlan()
        // The engine's service is stopped before its tunnel closes; the other order made some of
        // these switches fail as a lost tunnel.
        for (serverId in listOf("1", "4", "1", "4", "1", "4")) connect(ConnectionMode.Vpn, serverId)
        assertEquals(VpnConnectionState.Connected("Warsaw 1", ConnectionMode.Vpn), state)
        assertEquals(0, backend.server.errorReports(email).size)
    }
}
