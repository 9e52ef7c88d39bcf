/*
 * Holds the application context shared by the libbox classes and looks up system services from it
 * on every access. initialize must run before either getter; until then, reading the lateinit
 * applicationContext throws.
 */
package com.cyrelix.vpn.infrastructure.libbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

object CyreLixNetworkEnvironment {
    lateinit var applicationContext: Context
        private set

    val connectivityManager: ConnectivityManager
        get() = applicationContext.getSystemService(ConnectivityManager::class.java)
            ?: throw IllegalStateException("ConnectivityManager unavailable")

    val wifiManager: WifiManager
        get() = applicationContext.getSystemService(WifiManager::class.java)
            ?: throw IllegalStateException("WifiManager unavailable")

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }
}
