/*
 * Selection action that launches a coroutine on the given scope to save the server's id with the
 * given name, then notifies and goes back.
 */
package com.cyrelix.vpn.ui.servers

import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.VpnServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ServerSelectAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val server: VpnServer,
    private val name: String,
    private val onServerSelected: (() -> Unit)?,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            container.selectedServerStore.setSelected(server.id, name)
            // These run after setSelected; if that call throws, neither callback runs.
            onServerSelected?.invoke()
            onBack()
        }
    }
}
