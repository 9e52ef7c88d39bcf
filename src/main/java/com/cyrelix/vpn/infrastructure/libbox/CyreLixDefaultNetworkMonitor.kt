/*
 * Tracks the current non-VPN default network and reports its interface name and index to a libbox
 * InterfaceUpdateListener. start registers a CyreLixDefaultNetworkListener callback that stores
 * each new network and notifies, then seeds the shared defaultNetwork from a scan. stop
 * unregisters and reports a cleared interface. setListener replays defaultNetwork to a newly
 * installed listener. CyreLixNetworkEnvironment must be initialized first, because every lookup
 * uses its ConnectivityManager.
 */
package com.cyrelix.vpn.infrastructure.libbox

import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities

import io.nekohasekai.libbox.InterfaceUpdateListener

import java.net.NetworkInterface

object CyreLixDefaultNetworkMonitor {
    private var listener: InterfaceUpdateListener? = null

    internal var defaultNetwork: Network? = null

    fun initialize(context: Context) {
        CyreLixNetworkEnvironment.initialize(context)
    }

    suspend fun start() {
        CyreLixDefaultNetworkListener.start(this) { network ->
            defaultNetwork = network
            notifyDefaultInterfaceUpdate(network)
        }

        val connectivityManager = CyreLixNetworkEnvironment.connectivityManager
        // Prefers the first network that has internet access and is not a VPN, and falls back to
        // the system's active network only when none matches.
        val activeNetwork = connectivityManager.allNetworks.firstOrNull { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } ?: connectivityManager.activeNetwork
        defaultNetwork = activeNetwork
        notifyDefaultInterfaceUpdate(activeNetwork)
    }

    suspend fun stop() {
        CyreLixDefaultNetworkListener.stop(this)
        defaultNetwork = null
        notifyDefaultInterfaceUpdate(null)
    }

    suspend fun require(): Network {
        // Answers from the cached network when there is one, and otherwise defers to the
        // listener's get.
        defaultNetwork?.let { return it }
        return CyreLixDefaultNetworkListener.get()
    }

    fun setListener(listener: InterfaceUpdateListener?) {
        CyreLixDefaultNetworkMonitor.listener = listener
        notifyDefaultInterfaceUpdate(defaultNetwork)
    }

    private fun notifyDefaultInterfaceUpdate(network: Network?) {
        val listener = listener ?: return
        // A null network is reported as no interface with index -1.
        if (network == null) {
            listener.updateDefaultInterface("", -1, false, false)
            return
        }

        // If link properties or an interface name are unavailable, nothing is reported and the
        // listener keeps its previous interface.
        val linkProperties = CyreLixNetworkEnvironment.connectivityManager.getLinkProperties(network)
            ?: return
        val interfaceName = linkProperties.interfaceName ?: return

        // The interface may not be visible yet; retry briefly before reporting an unknown index.
        repeat(10) {
            val interfaceIndex = runCatching { NetworkInterface.getByName(interfaceName)?.index ?: -1 }
                .getOrDefault(-1)
            if (interfaceIndex >= 0) {
                listener.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
                return
            }
            // Ten attempts 100 ms apart block the calling thread for up to about one second.
            Thread.sleep(100)
        }

        listener.updateDefaultInterface(interfaceName, -1, false, false)
    }
}
