/*
 * Selects which repository call supplies connection credentials for a given retry attempt.
 */
package com.cyrelix.vpn.vpn

import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionCredentials

internal suspend fun CyreLixVpnService.requestCredentialsAttempt(
  attempt: Int,
  container: AppContainer,
  serverId: String,
): ConnectionCredentials =
  if (attempt == 0) {
    container.connectionRepositoryPort.requestCredentials(serverId)
  } else {
    // Every nonzero attempt, negative ones included, refreshes rather than requests.
    container.connectionRepositoryPort.refreshCredentials(serverId)
  }
