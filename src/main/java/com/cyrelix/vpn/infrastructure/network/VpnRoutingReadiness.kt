package com.cyrelix.vpn.infrastructure.network

import android.content.Context
import com.cyrelix.vpn.infrastructure.libbox.waitForLibboxOutboundReady
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

/**
 * True when either the libbox outbound path is up (`waitForLibboxOutboundReady`) or the
 * public IPv4 differs from [baselineIpv4].
 *
 * Both checks run in parallel; whichever finishes first decides, and a negative first result
 * falls back to waiting for the other check.
 */
suspend fun waitForVpnRoutingReady(
    clientScope: CoroutineScope,
    context: Context,
    baselineIpv4: String?,
): Boolean =
    coroutineScope {
        val outbound =
            async {
                // A thrown check counts as false instead of failing this scope, which would also
                // cancel the other running check.
                runCatching { waitForLibboxOutboundReady(clientScope) }.getOrDefault(false)
            }
        val ip =
            async {
                runCatching {
                    VpnEgressIpVerifier.verifyPublicIpChangedAfterVpn(
                        context,
                        baselineIpv4,
                        28_000L,
                    )
                }.getOrDefault(false)
            }
        select {
            // The result is false only when both checks report false; a true from whichever
            // finishes first is returned without awaiting the other.
            outbound.onAwait { ok -> if (ok) true else ip.await() }
            ip.onAwait { ok -> if (ok) true else outbound.await() }
        }
    }
