/*
 * Lays out the main screen's body as a full-size LazyColumn that applies the scaffold's inner
 * padding, the navigation bar inset and 24 dp of bottom content padding. Every other parameter is
 * passed straight to MainScreenLazyContent, which builds the column's items. This composable reads
 * none of that state itself. The mutable holders, such as errorMessage, pendingServerId,
 * pingMeasurementJob and servers, are the caller's own objects, so any write through them reaches
 * the surrounding screen.
 */
package com.cyrelix.vpn.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.application.usecase.ConnectionResult
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Scaffold body of the main screen: the scrollable list laid out inside the scaffold's inner padding. */
@Composable
internal fun MainScreenPaddedContent(
    innerPadding: PaddingValues,
    vpnRunning: Boolean,
    proxyUsesVpnService: Boolean,
    showPricingAction: Boolean,
    vpnConsentAccepted: Boolean,
    onRequireVpnConsent: () -> Unit,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    selectedMode: State<ConnectionMode>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    container: AppContainer,
    selectedId: State<String?>,
    pendingServerId: MutableState<String?>,
    activity: Activity?,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingConnectMode: MutableState<ConnectionMode?>,
    platformConflict: MutableState<ConnectionResult.PlatformConflict?>,
    connectionState: State<VpnConnectionState>,
    connectedState: VpnConnectionState.Connected?,
    selectedName: State<String?>,
    displayMode: ConnectionMode,
    proxyTunnelHintExpanded: MutableState<Boolean>,
    pingMeasurementJob: MutableState<Job?>,
    serversLoading: MutableState<Boolean>,
    serversError: MutableState<String?>,
    pingMeasurementRunning: MutableState<Boolean>,
    servers: MutableState<List<VpnServer>>,
) {
    // The modifier order adds the navigation bar inset on top of the scaffold padding, so both
    // insets apply. The bottom contentPadding goes inside the scrollable area, after the last
    // item, so the last row can scroll 24 dp clear of the edge. The items come from calling
    // MainScreenLazyContent with every parameter except innerPadding, passed by position. Adding,
    // removing or reordering a parameter there means changing this call to match.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .navigationBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
        content = MainScreenLazyContent(vpnRunning, proxyUsesVpnService, showPricingAction, vpnConsentAccepted, onRequireVpnConsent, context, notificationPermissionLauncher, selectedMode, scope, errorMessage, container, selectedId, pendingServerId, activity, vpnPermissionLauncher, pendingConnectMode, platformConflict, connectionState, connectedState, selectedName, displayMode, proxyTunnelHintExpanded, pingMeasurementJob, serversLoading, serversError, pingMeasurementRunning, servers)
    )
}
