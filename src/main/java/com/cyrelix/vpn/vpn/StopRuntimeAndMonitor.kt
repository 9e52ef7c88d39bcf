/*
 * Stops traffic telemetry, closes the command server, then stops the default network monitor.
 */
package com.cyrelix.vpn.vpn

import com.cyrelix.vpn.infrastructure.libbox.CyreLixDefaultNetworkMonitor

import io.nekohasekai.libbox.CommandServer

@Suppress("TooGenericExceptionCaught")
internal suspend fun stopRuntimeAndMonitor(service: CyreLixVpnService, runtime: CommandServer?) {
    service.trafficTelemetry?.stop()
    service.trafficTelemetry = null
    // Close failures are swallowed so the network monitor below is still stopped.
    runCatching { runtime?.close() }
    CyreLixDefaultNetworkMonitor.stop()
}
