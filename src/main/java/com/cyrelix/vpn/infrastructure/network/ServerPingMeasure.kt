/*
 * Estimates server latency by timing a plain TCP connect, then runs that probe across a server
 * list. measurePingsForServers switches to the IO dispatcher, starts one async task per server,
 * and passes the blocking connects through a shared semaphore so at most five run at once.
 * awaitAll returns results in input order, and pingMilliseconds is replaced only when a connect
 * succeeds.
 */
package com.cyrelix.vpn.infrastructure.network

import android.os.SystemClock
import com.cyrelix.vpn.domain.model.VpnServer
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

private const val MAX_CONCURRENT_PINGS = 5
private const val PING_TIMEOUT_MS = 3000

/**
 * Lightweight TCP connect latency (ms) to [host]:[port], or null if the connection fails.
 */
fun tcpConnectLatencyMs(host: String, port: Int, timeoutMs: Int = PING_TIMEOUT_MS): Int? {
    val start = SystemClock.elapsedRealtime()
    return try {
        // InetSocketAddress resolves the host name here, so DNS lookup time is included in the
        // measured latency.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs)
        }
        (SystemClock.elapsedRealtime() - start).toInt().coerceAtLeast(0)
    } catch (_: Exception) {
        // A timeout, an unresolved host or a refused connection all yield null, so callers cannot
        // tell the causes apart.
        null
    }
}

/**
 * Measures latency for each server concurrently; servers without a usable endpoint
 * or whose connection fails are returned unchanged.
 */
suspend fun measurePingsForServers(servers: List<VpnServer>): List<VpnServer> = withContext(Dispatchers.IO) {
    coroutineScope {
        val sem = Semaphore(MAX_CONCURRENT_PINGS)
        servers.map { server ->
            async {
                // Acquiring before the try means the finally only releases a permit this task
                // actually holds.
                sem.acquire()
                try {
                    val ep = server.endpoint?.trim()?.takeIf { it.isNotEmpty() } ?: return@async server
                    // A port of zero or below falls back to 443, so port 0 probes endpoint:443.
                    val port = if (server.port > 0) server.port else 443
                    val ms = tcpConnectLatencyMs(ep, port, PING_TIMEOUT_MS)
                    // On failure, any previous pingMilliseconds is kept rather than cleared.
                    if (ms != null) server.copy(pingMilliseconds = ms) else server
                } finally {
                    sem.release()
                }
            }
        }.awaitAll()
    }
}
