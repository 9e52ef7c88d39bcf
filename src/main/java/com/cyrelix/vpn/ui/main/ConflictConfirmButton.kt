/*
 * Renders the confirm button of the platform-conflict dialog. A click clears the shared conflict
 * state and revokes the device reported as active in the given scope. Only if that revocation
 * succeeds does it start the VPN for the chosen server; a failure is written to the shared error
 * message state instead.
 */
package com.cyrelix.vpn.ui.main

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyrelix.vpn.application.usecase.ConnectionResult
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConflictConfirmButton(
    private val conflict: ConnectionResult.PlatformConflict,
    private val scope: CoroutineScope,
    private val pendingServerId: MutableState<String?>,
    private val selectedId: State<String?>,
    private val platformConflict: MutableState<ConnectionResult.PlatformConflict?>,
    private val container: AppContainer,
    private val selectedMode: State<ConnectionMode>,
    private val errorMessage: MutableState<String?>,
) {

    @Composable
    operator fun invoke() {
        // The server id comes from pendingServerId and falls back to selectedId. If it or the
        // active device id is null or blank, the click only closes the dialog.
        Button(
            onClick = {
                val activeDeviceId = conflict.activeDeviceId
                val serverId = pendingServerId.value ?: selectedId.value
                // The dialog is dismissed before the replacement is attempted.
                platformConflict.value = null
                if (activeDeviceId.isNullOrBlank() || serverId.isNullOrBlank()) return@Button
                scope.launch {
                    // runCatching turns any exception from revokeDevice into a failure. The error
                    // text then falls back to a fixed message when the exception has none.
                    runCatching { container.connectRepository.revokeDevice(activeDeviceId) }
                        .onSuccess {
                            // startVpn receives the same scope and shared states this button
                            // holds.
                            startVpn(scope, selectedMode, errorMessage, platformConflict, container, serverId)
                        }
                        .onFailure { error ->
                            errorMessage.value = error.message ?: "Failed to replace active device"
                        }
                }
            },
        ) {
            Text("Continue")
        }
    }
}
