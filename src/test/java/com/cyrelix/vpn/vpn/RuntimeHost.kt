package com.cyrelix.vpn.vpn

import android.app.Service
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.cyrelix.vpn.CyreLixApplication
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * The system's part of a VPN that Robolectric doesn't do: establish gives a descriptor of a temp
 * file standing in for the TUN (bytes appended to [tun] are "read from the tunnel"), and the
 * per-app deny list, which needs the system's package manager, is only recorded.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE).also { established = it }
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    companion object {
        lateinit var tun: File
        var established: ParcelFileDescriptor? = null
        val disallowed = mutableListOf<String>()
    }
}

/**
 * A network on which the IP-echo hosts take the connection and never answer: openConnection goes
 * to a local port that accepts and stays silent.
 */
@Implements(Network::class)
class ShadowSilentEchoNetwork {
    @Implementation
    fun openConnection(url: URL): URLConnection = URL("https", silent.inetAddress.hostAddress, silent.localPort, url.file).openConnection()

    companion object {
        private val held = mutableListOf<Socket>()
        private val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
            thread(isDaemon = true) { while (true) held += server.accept() }
        }
    }
}

/** Runs [block] as on Android 9 (API 28), below the proxy's VpnService path, then restores SDK_INT. */
fun onAndroid9(block: () -> Unit) {
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
    try {
        block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
}

/** An arm64-v8a device whose user already gave VPN consent. */
fun grantVpnDevice() {
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    ShadowVpnService.setPrepareResult(null)
    ShadowTunBuilder.disallowed.clear()
}

/** Runs the app's started services as the system would, one controller per service class. */
class ServiceHost {
    private val app = ApplicationProvider.getApplicationContext<CyreLixApplication>()
    private val controllers = mutableMapOf<Class<*>, ServiceController<out Service>>()

    fun startNext() {
        val intent = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Service>
        val controller = controllers.getOrPut(type) { Robolectric.buildService(type, intent).create() }
        controller.withIntent(intent).startCommand(0, 1)
    }

    fun destroyAll() = controllers.values.forEach { it.destroy() }

    fun <T : Service> service(type: Class<T>): T = type.cast(controllers.getValue(type).get())
}

/**
 * Runs the main looper until [done] or [timeoutMs], moving its clock (which SystemClock reads)
 * [clockStepMs] for each 20 ms of real time.
 */
fun awaitMain(timeoutMs: Long = 20_000, clockStepMs: Long = 20, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs))
        Thread.sleep(20)
    }
}
