/*
 * Starts or reloads the libbox runtime for a config, keeping one command server across calls and
 * replacing traffic telemetry each run.
 */
package com.cyrelix.vpn.vpn

import com.cyrelix.vpn.infrastructure.libbox.CyreLixDefaultNetworkMonitor
import com.cyrelix.vpn.infrastructure.libbox.LibboxTrafficTelemetryClient

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions

internal suspend fun CyreLixVpnService.runStartRuntime(config: String) {
  CyreLixDefaultNetworkMonitor.start()
  Libbox.checkConfig(config)
  // Started only once; later calls reuse the stored server.
  val server = commandServer ?: CommandServer(this, platformInterface).also { started ->
    started.start()
    commandServer = started
  }
  // Old telemetry is dropped first, so it stays null without a container or meApi.
  trafficTelemetry?.stop()
  trafficTelemetry = null
  server.startOrReloadService(config, OverrideOptions())
  if (server.needWIFIState()) {
    runCatching { server.updateWIFIState() }
  }
  getContainer()
    ?.meApi
    ?.let { meApi ->
      LibboxTrafficTelemetryClient(scope, meApi).also { client ->
        client.start()
        trafficTelemetry = client
      }
    }
}
