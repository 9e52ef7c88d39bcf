package com.cyrelix.vpn.infrastructure.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.URL
import java.util.concurrent.CompletableFuture
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Confirms the public IPv4 changes after the VPN interface exists.
 *
 * Uses Android [Network] objects so HTTPS egress runs through the VPN transport
 * instead of the process default route.
 */
object VpnEgressIpVerifier {

    private const val BASELINE_SNAPSHOT_TIMEOUT_MS = 6_000L

    /**
     * IP echo endpoints, tried in order; the first answer whose first non-blank line is an IPv4 wins.
     */
    private val ipEchoUrls =
        listOf(
            "https://api4.ipify.org",
            "https://ipv4.icanhazip.com",
            "https://api.ipify.org",
            "https://icanhazip.com",
        )

    private const val CONNECT_TIMEOUT_MS = 7_000
    private const val READ_TIMEOUT_MS = 7_000

    private val ipv4Regex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /**
     * Best-effort public IPv4 before enabling VPN, or null if none was found within the timeout.
     * Only probes non-VPN Wi-Fi / cellular / Ethernet networks so we do not capture an already-routed VPN path.
     */
    suspend fun snapshotBaselineIpv4(context: Context): String? =
        withContext(Dispatchers.IO) {
            withTimeoutOrNull(BASELINE_SNAPSHOT_TIMEOUT_MS) {
                val cm = connectivityManager(context)
                val candidates =
                    cm.allNetworks
                        .mapNotNull { network ->
                            val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                            // VPN is tested first because a VPN network can also report an
                            // underlying Wi-Fi or cellular transport, and it must be excluded.
                            when {
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> null
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> network
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> network
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> network
                                else -> null
                            }
                        }
                // Networks are probed in the order ConnectivityManager lists them, and the first
                // one that yields an IPv4 wins. The blocking fetch runs apart and is awaited, so the
                // timeout can end the wait.
                for (network in candidates) {
                    fetchIpv4Cancellable(network)?.let { return@withTimeoutOrNull it }
                }
                null
            }
        }

    /**
     * @param baselineIpv4 public IPv4 before the VPN started, if known.
     * When non-null and non-blank, success requires a reachable HTTPS probe returning an IPv4 different from baseline.
     * When null or blank, success is the first reachable IPv4 through a VPN network.
     */
    suspend fun verifyPublicIpChangedAfterVpn(
        context: Context,
        baselineIpv4: String?,
        overallTimeoutMs: Long = 22_000L,
    ): Boolean =
        withContext(Dispatchers.IO) {
            val cm = connectivityManager(context)
            val deadlineMs = SystemClock.elapsedRealtime() + overallTimeoutMs
            // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the
            // deadline. The deadline is checked only between passes, so a pass in progress can run
            // past it.
            while (SystemClock.elapsedRealtime() < deadlineMs) {
                var sawReachableIpv4After = false
                val vpnNetworks = findVpnNetworks(cm)
                // The VPN network may not be registered yet, so this polls briefly instead of
                // failing.
                if (vpnNetworks.isEmpty()) {
                    delay(120)
                    continue
                }
                for (network in vpnNetworks) {
                    val ip = fetchIpv4Cancellable(network) ?: continue
                    if (baselineIpv4.isNullOrBlank()) {
                        return@withContext true
                    }
                    sawReachableIpv4After = true
                    // This is an exact string comparison, so the baseline is not trimmed before
                    // comparing.
                    if (ip != baselineIpv4) {
                        return@withContext true
                    }
                }
                // The wait is longer when an address was reached but still matched the baseline.
                delay(if (sawReachableIpv4After) 450L else 250L)
            }
            false
        }

    private fun connectivityManager(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun findVpnNetworks(cm: ConnectivityManager): List<Network> =
        cm.allNetworks.mapNotNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) network else null
        }

    /** Awaits [fetchIpv4ThroughNetwork] on another thread, so a cancelled caller stops waiting for it. */
    private suspend fun fetchIpv4Cancellable(network: Network): String? =
        CompletableFuture.supplyAsync({ fetchIpv4ThroughNetwork(network) }, Dispatchers.IO.asExecutor()).await()

    private fun fetchIpv4ThroughNetwork(network: Network): String? {
        for (url in ipEchoUrls) {
            val raw = runCatching {
                // Opening through the given Network binds the socket to that transport rather than
                // the default route.
                val conn = network.openConnection(URL(url)) as HttpsURLConnection
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                conn.instanceFollowRedirects = true
                conn.inputStream.bufferedReader().use { it.readText() }.trim()
            }.getOrNull() ?: continue
            // Only the first non-blank line of the body is considered.
            val line = raw.lines().firstOrNull { it.isNotBlank() }?.trim() ?: continue
            if (ipv4Regex.matches(line)) {
                return line
            }
        }
        return null
    }
}
