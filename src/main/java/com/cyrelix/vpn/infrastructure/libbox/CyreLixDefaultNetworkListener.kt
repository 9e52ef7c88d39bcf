package com.cyrelix.vpn.infrastructure.libbox

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The default network as ConnectivityManager reports it, shared by every owner that calls start.
 * One callback is registered with the first owner and unregistered when the last one stops.
 * VPN networks are skipped, so the tunnel is never reported as the network under it.
 */
object CyreLixDefaultNetworkListener {
    private val lock = Any()
    private val listeners = LinkedHashMap<Any, (Network?) -> Unit>()
    private var registered = false
    private val currentNetwork = MutableStateFlow<Network?>(null)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (!isVpn(network)) {
                update(network)
            }
        }

        override fun onLost(network: Network) {
            // Losing a network that is not the current one (for example the VPN) changes nothing.
            if (currentNetwork.value == network) {
                update(null)
            }
        }
    }

    /**
     * Adds or replaces the listener of [owner]; it hears every later change, null when the network
     * is lost.
     */
    fun start(owner: Any, listener: (Network?) -> Unit) {
        synchronized(lock) {
            listeners[owner] = listener
            if (!registered) {
                register()
                registered = true
            }
        }
    }

    /** Removes the listener of [owner]; the last one to go unregisters the callback. */
    fun stop(owner: Any) {
        synchronized(lock) {
            if (listeners.remove(owner) == null || listeners.isNotEmpty() || !registered) return
            runCatching { CyreLixNetworkEnvironment.connectivityManager.unregisterNetworkCallback(callback) }
            registered = false
            currentNetwork.value = null
        }
    }

    /**
     * The current default network. When none is known yet this listens until one is reported, so
     * it suspends for as long as the device has no network; cancel the caller to give up.
     */
    suspend fun get(): Network {
        currentNetwork.value?.let { return it }
        start(this) {}
        try {
            return currentNetwork.filterNotNull().first()
        } finally {
            stop(this)
        }
    }

    private fun register() {
        CyreLixNetworkEnvironment.connectivityManager.registerDefaultNetworkCallback(callback)
    }

    private fun update(network: Network?) {
        currentNetwork.value = network
        // Listeners run outside the lock, so one may call start or stop.
        val snapshot = synchronized(lock) { listeners.values.toList() }
        snapshot.forEach { listener -> listener(network) }
    }

    private fun isVpn(network: Network): Boolean {
        val capabilities = CyreLixNetworkEnvironment.connectivityManager.getNetworkCapabilities(network)
            ?: return false
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }
}
