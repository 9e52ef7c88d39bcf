/*
 * Only asks the connection repository port to warm up.
 */
package com.cyrelix.vpn.vpn

import com.cyrelix.vpn.di.AppContainer

internal suspend fun warmUpConnection(container: AppContainer) {
    container.connectionRepositoryPort.warmUp()
}
