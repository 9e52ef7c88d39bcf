/*
 * Polls every 100 ms for fdProtectConnected, returning false early if the manager stops or a stop
 * is requested, and false on timeout.
 */
package com.cyrelix.vpn.infrastructure.srsp

import kotlinx.coroutines.delay

internal suspend fun SrspAndroidManager.waitForProtectionReady(timeoutMs: Long): Boolean {
    val deadlineExclusive = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadlineExclusive) {
        if (!isRunning || stopRequested.get()) return false
        if (fdProtectConnected.get()) return true
        delay(100L)
    }
    return false
}
