/*
 * Builds the main screen's lazy list: a header, a divider, a ping section and then the server
 * area. The server area shows a loading row, an error message or one row per server. The class
 * holds the screen's state holders, flags and launchers and passes each part only the ones it
 * needs. The header gets the connection, consent and permission state, and the ping section gets
 * the server list and measurement state. The server rows read the selected id and the ping flag.
 * Tapping a row writes the chosen server to the container's selected-server store from a coroutine
 * in the given scope.
 */
package com.cyrelix.vpn.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.application.usecase.ConnectionResult
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implementing Function1 lets an instance be passed directly as LazyColumn content. The plain
 * Boolean and connectedState values are fixed when the object is built, while the State fields are
 * read each time invoke or an item's content runs.
 */
internal class MainScreenLazyContent(
    private val vpnRunning: Boolean,
    private val proxyUsesVpnService: Boolean,
    private val showPricingAction: Boolean,
    private val vpnConsentAccepted: Boolean,
    private val onRequireVpnConsent: () -> Unit,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val selectedMode: State<ConnectionMode>,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val container: AppContainer,
    private val selectedId: State<String?>,
    private val pendingServerId: MutableState<String?>,
    private val activity: Activity?,
    private val vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pendingConnectMode: MutableState<ConnectionMode?>,
    private val platformConflict: MutableState<ConnectionResult.PlatformConflict?>,
    private val connectionState: State<VpnConnectionState>,
    private val connectedState: VpnConnectionState.Connected?,
    private val selectedName: State<String?>,
    private val displayMode: ConnectionMode,
    private val proxyTunnelHintExpanded: MutableState<Boolean>,
    private val pingMeasurementJob: MutableState<Job?>,
    private val serversLoading: MutableState<Boolean>,
    private val serversError: MutableState<String?>,
    private val pingMeasurementRunning: MutableState<Boolean>,
    private val servers: MutableState<List<VpnServer>>,
) : Function1<LazyListScope, Unit> {
    // Adds items in a fixed order, so the header always comes first and the server area always
    // comes last.
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            MainScreenHeaderContent(
                vpnRunning = vpnRunning,
                proxyUsesVpnService = proxyUsesVpnService,
                showPricingAction = showPricingAction,
                vpnConsentAccepted = vpnConsentAccepted,
                onRequireVpnConsent = onRequireVpnConsent,
                context = context,
                notificationPermissionLauncher = notificationPermissionLauncher,
                selectedMode = selectedMode,
                scope = scope,
                errorMessage = errorMessage,
                container = container,
                selectedId = selectedId,
                pendingServerId = pendingServerId,
                activity = activity,
                vpnPermissionLauncher = vpnPermissionLauncher,
                pendingConnectMode = pendingConnectMode,
                platformConflict = platformConflict,
                connectionState = connectionState,
                connectedState = connectedState,
                selectedName = selectedName,
                displayMode = displayMode,
                proxyTunnelHintExpanded = proxyTunnelHintExpanded,
            )
        }
        lazyColumn.item {
            MainScreenSectionDivider()
        }
        lazyColumn.item {
            MainScreenPingSection(
                scope = scope,
                pingMeasurementJob = pingMeasurementJob,
                container = container,
                context = context,
                serversLoading = serversLoading,
                serversError = serversError,
                pingMeasurementRunning = pingMeasurementRunning,
                servers = servers,
            )
        }
        // The loading row appears only while the list is empty. A reload over an existing list
        // keeps showing the old rows, unless serversError is set. When loading and the list is
        // empty, the loading row wins even if an error is also set.
        if (serversLoading.value && servers.value.isEmpty()
        ) {
            lazyColumn.item {
                MainScreenServersLoading()
            }
        } else if (serversError.value != null) {
            lazyColumn.item {
                // The message is read again inside the item's content, separately from the check
                // made while building the list.
                val message = serversError.value!!
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Takes the list once so the key lambda and the row content index into the same list,
            // even if servers.value is replaced later.
            val currentServers = servers.value
            // Rows are keyed by server id, so ids must be unique within the list, because Compose
            // rejects duplicate keys. Returning null as contentType puts all rows in one content
            // type.
            lazyColumn.items(
                count = currentServers.size,
                key = { index -> currentServers[index].id },
                contentType = { null },
            ) { index ->
                val server = currentServers[index]
                // A row counts as selected only when its id equals selectedId.value, so with a
                // null selection no row is highlighted.
                HomeServerRow(
                    server = server,
                    selected = server.id == selectedId.value,
                    pingRunning = pingMeasurementRunning.value,
                    onClick = {
                        scope.launch {
                            // The stored name falls back to server.name when location is blank or
                            // only whitespace. For example, location "" and name "Node A" store
                            // "Node A".
                            container.selectedServerStore.setSelected(
                                id = server.id,
                                name = server.location.ifBlank { server.name },
                            )
                        }
                    },
                )
            }
        }
    }
}
