package com.cyrelix.vpn.infrastructure.libbox

import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.ProxyInfo
import android.os.Build
import android.util.Log
import com.cyrelix.vpn.vpn.CyreLixVpnService

import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions

import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket

/**
 * The platform side that [CyreLixVpnService] gives the libbox command server: it opens the tunnel,
 * protects engine sockets, reports the default network and shows the engine's notifications.
 */
class CyreLixPlatformInterface(
    private val service: CyreLixVpnService,
) : PlatformInterface {

    /**
     * Builds the tunnel from [options] and establishes it. The service keeps the descriptor
     * (attachTunFileDescriptor) and closes it on teardown; the engine gets its number.
     */
    override fun openTun(options: TunOptions): Int {
        val builder = service.Builder().setMtu(options.mtu)
        options.addresses.toList().forEach { cidr ->
            val (address, prefix) = parseCidr(cidr)
            builder.addAddress(address, prefix)
        }
        options.routeAddresses.toList().forEach { cidr ->
            val (address, prefix) = parseCidr(cidr)
            builder.addRoute(address, prefix)
        }
        // Excluded routes exist only from API 33; before that those ranges stay in the tunnel.
        // Loopback never enters a VPN and the Builder refuses it, so 127.0.0.0/8 is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            options.routeExcludeAddresses.toList().forEach { cidr ->
                val (address, prefix) = parseCidr(cidr)
                if (!address.isLoopbackAddress) {
                    builder.excludeRoute(IpPrefix(address, prefix))
                }
            }
        }
        // The system takes an allow list or a deny list, not both, so an include list wins.
        val includedPackages = options.includePackages.toList()
        if (includedPackages.isNotEmpty()) {
            includedPackages.forEach { packageName ->
                skipIfNotInstalled(packageName) { builder.addAllowedApplication(packageName) }
            }
        } else {
            options.excludePackages.toList().forEach { packageName ->
                skipIfNotInstalled(packageName) { builder.addDisallowedApplication(packageName) }
            }
        }
        // A system HTTP proxy on the tunnel exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && options.isHttpProxyEnabled) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy(options.httpProxyServer, options.httpProxyServerPort))
        }

        // establish returns null when VPN consent is missing or was revoked.
        val descriptor = builder.establish()
            ?: throw IllegalStateException("VPN permission is not granted")
        service.attachTunFileDescriptor(descriptor)
        return descriptor.fd
    }

    override fun protectSocket(socket: Socket): Boolean = service.protect(socket)

    // The runtime starts and stops the monitor around the engine (runStartRuntime,
    // stopRuntimeAndMonitor); the engine only attaches its listener, which hears the current
    // network at once.
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        CyreLixDefaultNetworkMonitor.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        CyreLixDefaultNetworkMonitor.setListener(null)
    }

    override fun sendNotification(notification: Notification) {
        service.showLibboxNotification(notification)
    }

    private inline fun skipIfNotInstalled(packageName: String, block: () -> Unit) {
        try {
            block()
        } catch (error: PackageManager.NameNotFoundException) {
            Log.w(TAG, "Package $packageName is not installed; left out of the tunnel rules.", error)
        }
    }

    private companion object {
        const val TAG = "CyreLixPlatform"
    }
}

private fun StringIterator.toList(): List<String> = buildList {
    while (hasNext()) {
        add(next())
    }
}

/**
 * "100.64.0.1/30" gives (100.64.0.1, 30); an address without a prefix gets the full length of its
 * family (32 or 128). The address is a literal, so getByName does no DNS lookup; the InetAddress
 * overloads of the Builder are used because its String ones parse with a libcore-only method.
 */
private fun parseCidr(cidr: String): Pair<InetAddress, Int> {
    val address = InetAddress.getByName(cidr.substringBefore('/').trim())
    val prefix = cidr.substringAfter('/', "").trim().toIntOrNull()
        ?: if (address is Inet6Address) 128 else 32
    return address to prefix
}
