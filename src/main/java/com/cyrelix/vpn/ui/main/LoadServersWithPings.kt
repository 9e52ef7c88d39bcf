package com.cyrelix.vpn.ui.main

import androidx.compose.runtime.MutableState
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.infrastructure.network.measurePingsForServers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Measures pings for the current servers and stores the result while the scope is still active. */
internal suspend fun CoroutineScope.loadServersWithPings(
    servers: MutableState<List<VpnServer>>,
    pingMeasurementRunning: MutableState<Boolean>,
) {
    try {
        val measured = measurePingsForServers(servers.value)
        // A cancelled scope discards the measured list rather than overwriting newer server state.
        if (isActive) servers.value = measured
    } finally {
        // Cleared even on cancellation or failure.
        pingMeasurementRunning.value = false
    }
}
