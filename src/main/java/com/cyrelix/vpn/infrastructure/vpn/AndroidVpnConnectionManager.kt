/*
 * Connects by starting either the VPN or the proxy foreground service with a connect intent, and
 * disconnects by sending stop intents to both services. It also holds a connection-state flow.
 * This class itself only sets that flow to Connecting or Disconnecting. Any later state, such as a
 * connected or failed result, has to arrive through setState. The connect intent carries only the
 * server id and the mode's storage value as extras.
 */
package com.cyrelix.vpn.infrastructure.vpn

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import com.cyrelix.vpn.application.port.IConnectionRepository
import com.cyrelix.vpn.application.port.IVpnConnectionManager
import com.cyrelix.vpn.application.port.IVpnServerRepository
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.infrastructure.singbox.SingBoxManager
import com.cyrelix.vpn.vpn.CyreLixProxyService
import com.cyrelix.vpn.vpn.CyreLixVpnService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Android implementation of VPN connection manager.
 * 
 * Starts the VPN or proxy foreground service to handle the connection.
 */
class AndroidVpnConnectionManager(
    private val context: Context,
    private val singBoxManager: SingBoxManager,
    private val connectionRepository: IConnectionRepository,
    private val serverRepository: IVpnServerRepository
) : IVpnConnectionManager {
    
    /**
     * Backing flow that starts at Idle. It is written by connect, disconnect and setState.
     */
    private val _connectionState = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Idle)
    /**
     * Read-only view, so collectors can observe the state but cannot write to it.
     */
    override val connectionState: StateFlow<VpnConnectionState> = _connectionState.asStateFlow()
    
    /**
     * Update internal state.
     */
    fun setState(state: VpnConnectionState) {
        // StateFlow treats an equal value as no change, so setting the current state again does
        // not notify collectors.
        _connectionState.value = state
    }
    
    override suspend fun connect(
        server: VpnServer,
        credentials: ConnectionCredentials,
        mode: ConnectionMode
    ) {
        // Set before the service is started, so collectors see Connecting as soon as connect runs.
        _connectionState.value = VpnConnectionState.Connecting
        
        // On Android 10+ proxy mode is handled by the VPN service; older versions use the proxy service.
        val useVpnForProxy = mode == ConnectionMode.Proxy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        // Example: Proxy mode on API 28 gives true, which selects the proxy service with
        // PROXY_CONNECT. Proxy mode on API 29, or any other mode, gives false, which selects the
        // VPN service with CONNECT.
        val shouldUseProxy = mode == ConnectionMode.Proxy && !useVpnForProxy
        val serviceClass = if (shouldUseProxy) {
            CyreLixProxyService::class.java
        } else {
            CyreLixVpnService::class.java
        }
        // The action is taken from the same flag as the service class, so the service always
        // receives the action it expects.
        val connectAction = if (shouldUseProxy) {
            "com.cyrelix.vpn.PROXY_CONNECT"
        } else {
            "com.cyrelix.vpn.CONNECT"
        }

        val intent = Intent(context, serviceClass).apply {
            action = connectAction
            putExtra("server_id", server.id)
            putExtra("connection_mode", mode.storageValue)
        }
        // On API 26 and later the started service must call startForeground soon after it starts.
        // On older versions ContextCompat falls back to a plain startService.
        ContextCompat.startForegroundService(context, intent)
    }
    
    override suspend fun disconnect() {
        // Nothing records which service connect started, so a stop intent goes to both. The state
        // stays at Disconnecting until setState moves it on.
        _connectionState.value = VpnConnectionState.Disconnecting
        
        val vpnIntent = Intent(context, CyreLixVpnService::class.java).apply {
            action = "com.cyrelix.vpn.DISCONNECT"
        }
        context.startService(vpnIntent)

        val proxyIntent = Intent(context, CyreLixProxyService::class.java).apply {
            action = "com.cyrelix.vpn.PROXY_DISCONNECT"
        }
        context.startService(proxyIntent)
    }
}
