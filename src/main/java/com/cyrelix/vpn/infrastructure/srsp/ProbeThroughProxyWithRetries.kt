/*
 * Repeats the SOCKS probe until it succeeds or an overall deadline passes, giving each attempt the
 * smaller of the remaining time and a per-attempt budget. Cellular networks get a floor on the
 * overall timeout and their own attempt budget. After a failure it waits a retry interval, clipped
 * to the time left.
 */
package com.cyrelix.vpn.infrastructure.srsp

import android.util.Log
import java.net.Socket
import kotlin.math.min
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * Retry until the SOCKS tunnel returns HTTP data (not just SOCKS handshake), or [timeoutMs] elapses.
 */
internal suspend fun SrspAndroidManager.probeThroughProxyWithRetries(
    cellular: Boolean,
    timeoutMs: Long,
    port: Int,
    protectSocket: ((Socket) -> Boolean)?,
): Boolean {
    // On cellular, timeoutMs is raised to at least PROBE_TIMEOUT_CELLULAR_MS but never lowered.
    val effectiveTimeoutMs =
        if (cellular) timeoutMs.coerceAtLeast(SrspAndroidManager.PROBE_TIMEOUT_CELLULAR_MS) else timeoutMs

    val perAttemptBudget = if (cellular) {
        SrspAndroidManager.PROBE_ATTEMPT_BUDGET_CELLULAR_MS
    } else {
        SrspAndroidManager.PROBE_ATTEMPT_BUDGET_MS
    }
    val deadline = System.currentTimeMillis() + effectiveTimeoutMs
    var attempt = 0

    while (System.currentTimeMillis() < deadline) {
        attempt++
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) break

        // With 900 ms remaining and a larger budget, this attempt gets 900 ms; connectMs is that
        // value as an Int for socket timeouts, capped so toInt cannot wrap.
        val attemptBudget = min(remaining, perAttemptBudget)
        val connectMs = min(attemptBudget, Int.MAX_VALUE.toLong()).toInt()
        // A withTimeout expiry or any other exception yields false.
        val success = runCatching {
            withTimeout(attemptBudget) {
                probeProxySocketTargets(port, connectMs, protectSocket)
            }
        }.getOrDefault(false)
        // A cancelled caller ends the retries; only this attempt's own timeout counts as a failure.
        currentCoroutineContext().ensureActive()
        if (success) {
            Log.i(
                "SrspAndroidManager",
                "SRSP proxy probe succeeded on attempt $attempt (HTTP response through local SOCKS)",
            )
            return true
        }

        val afterAttempt = System.currentTimeMillis()
        val waitMs = min(SrspAndroidManager.PROBE_RETRY_INTERVAL_MS, deadline - afterAttempt)
        // A wait of 50 ms or less is skipped, and the next attempt starts at once if time remains.
        if (waitMs > 50L) {
            Log.d(
                "SrspAndroidManager",
                "SRSP proxy probe attempt $attempt failed; retrying in ${waitMs}ms",
            )
            delay(waitMs)
        }
    }

    Log.w(
        "SrspAndroidManager",
        "SRSP proxy probe failed after $attempt attempt(s) within ${effectiveTimeoutMs}ms",
    )
    return false
}
