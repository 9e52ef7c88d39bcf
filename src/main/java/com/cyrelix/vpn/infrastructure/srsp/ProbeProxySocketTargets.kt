/*
 * Tries each HTTP probe target through the local SOCKS proxy on port, with a new socket per
 * target, and reports whether any of them succeeded.
 */
package com.cyrelix.vpn.infrastructure.srsp

import android.util.Log
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

internal fun SrspAndroidManager.probeProxySocketTargets(
    port: Int,
    connectMs: Int,
    protectSocket: ((Socket) -> Boolean)?,
): Boolean {
    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
    // any stops at the first true; an exception in an attempt counts as false and moves on to the
    // next target.
    return SrspAndroidManager.HTTP_PROBE_TARGETS.any { target ->
        runCatching {
            Socket(proxy).use { socket ->
                socket.soTimeout = connectMs
                socket.tcpNoDelay = true
                if (protectSocket != null && !protectSocket(socket)) {
                    Log.w("SrspAndroidManager", "SRSP proxy probe socket protect() returned false")
                    // An unprotected socket would loop through the VPN; give up on this attempt entirely.
                    return false
                }
                runHttpProbeAttempt(socket, target, connectMs)
            }
        }.getOrDefault(false)
    }
}
