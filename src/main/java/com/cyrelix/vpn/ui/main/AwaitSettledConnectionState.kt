package com.cyrelix.vpn.ui.main

import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.di.AppContainer
import kotlinx.coroutines.flow.first

/** Suspends until the connection manager reports an idle or failed state. */
internal suspend fun awaitSettledConnectionState(container: AppContainer): VpnConnectionState {
    // Every other state is skipped. Failed also counts as settled, so callers must check which one
    // came back.
    return container.vpnConnectionManager.connectionState.first { state ->
        state is VpnConnectionState.Idle || state is VpnConnectionState.Failed
    }
}
