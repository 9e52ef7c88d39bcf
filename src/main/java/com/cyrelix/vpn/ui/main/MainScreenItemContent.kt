/*
 * Lays out the main screen's central controls as one lazy-list item: a round connect button, a
 * status label with the selected server's name, VPN and Proxy mode buttons, an optional proxy
 * tunnel hint, and an error line with an optional pricing button. It keeps no state of its own.
 * All shared state comes in as State or MutableState objects owned by the caller. Each click
 * lambda is built by a helper that gets those same objects, so whatever the helper writes causes
 * this layout to recompose. The values read here, such as connectionState, selectedId,
 * selectedMode and errorMessage, decide which pieces appear.
 */
package com.cyrelix.vpn.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.R
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.application.usecase.ConnectionResult
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionMode
import kotlinx.coroutines.CoroutineScope

/**
 * Two pairs of inputs look similar but drive different things. vpnRunning sets the status label,
 * while connectionState sets the connect button colours. Likewise, displayMode picks which mode
 * button is highlighted, while selectedMode.value gates the tunnel hint. It is an extension on
 * LazyItemScope, so it can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.MainScreenItemContent(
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
    activity: Activity,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingConnectMode: MutableState<ConnectionMode?>,
    platformConflict: MutableState<ConnectionResult.PlatformConflict?>,
    connectionState: State<VpnConnectionState>,
    connected: VpnConnectionState.Connected?,
    selectedName: State<String?>,
    displayMode: ConnectionMode,
    proxyTunnelHintExpanded: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The connect button is highlighted while a connection is active or being set up.
        val currentConnectionState = connectionState.value
        // bg and fg test the same three states, so the pair always switches together. For example,
        // Preparing gives primary with onPrimary, and any other state gives surfaceVariant with
        // onSurface. If the condition changes in only one of them, text contrast on the button
        // breaks.
        val bg =
            if (currentConnectionState is VpnConnectionState.Connected ||
                currentConnectionState is VpnConnectionState.Connecting ||
                currentConnectionState is VpnConnectionState.Preparing
            ) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        val fg =
            if (currentConnectionState is VpnConnectionState.Connected ||
                currentConnectionState is VpnConnectionState.Connecting ||
                currentConnectionState is VpnConnectionState.Preparing
            ) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        // The onClick lambda is rebuilt on every recomposition, so it captures the plain values
        // passed in (vpnRunning, vpnConsentAccepted, proxyUsesVpnService) as of the latest
        // composition. The MutableState objects are handed over as-is for the handler to write
        // into. Clipping to CircleShape keeps the press ripple inside the 180dp circle.
        Button(
            onClick =
                connectClickHandler(
                    proxyUsesVpnService = proxyUsesVpnService,
                    vpnConsentAccepted = vpnConsentAccepted,
                    onRequireVpnConsent = onRequireVpnConsent,
                    vpnRunning = vpnRunning,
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
                ),
            modifier =
                Modifier
                    .size(180.dp)
                    .clip(CircleShape),
            shape = CircleShape,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = bg,
                    contentColor = fg,
                ),
            contentPadding = ButtonDefaults.ContentPadding,
        ) {
            // The content receives both the connected snapshot and the live connectionState, so it
            // can show details only while connected and still react to other states.
            connectButtonContent(
                vpnRunning = vpnRunning,
                connected = connected,
                connectionState = connectionState,
            )
        }
        Spacer(modifier = Modifier.height(14.dp))
        // vpnRunning takes priority over server selection. A running tunnel shows the disconnect
        // text even when selectedId is null. A blank id such as " " counts as no selection and
        // falls through to the prompt to pick a server.
        Text(
            text =
                if (vpnRunning) {
                    stringResource(R.string.disconnect)
                } else if (!selectedId.value.isNullOrBlank()) {
                    stringResource(R.string.connect)
                } else {
                    stringResource(R.string.select_server_below)
                },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // This uses the same isNullOrBlank test as the label above, so the name appears only when
        // a real id is selected. If selectedName is null, an empty Text is still laid out after
        // the 12dp spacer.
        if (!selectedId.value.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = selectedName.value ?: "",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Both mode buttons get an identical set of parameters and differ only in which
            // handler builds their click. The highlight follows displayMode rather than
            // selectedMode, so the lit button can differ from the stored selection when the caller
            // passes a different displayMode.
            Button(
                onClick =
                    vpnModeClickHandler(
                        scope = scope,
                        proxyUsesVpnService = proxyUsesVpnService,
                        vpnConsentAccepted = vpnConsentAccepted,
                        onRequireVpnConsent = onRequireVpnConsent,
                        vpnRunning = vpnRunning,
                        container = container,
                        connected = connected,
                        notificationPermissionLauncher = notificationPermissionLauncher,
                        selectedId = selectedId,
                        errorMessage = errorMessage,
                        platformConflict = platformConflict,
                        pendingServerId = pendingServerId,
                        context = context,
                        pendingConnectMode = pendingConnectMode,
                        activity = activity,
                        vpnPermissionLauncher = vpnPermissionLauncher,
                        selectedMode = selectedMode,
                    ),
                colors = modeButtonColors(displayMode == ConnectionMode.Vpn),
            ) {
                // The mode labels are literal strings rather than string resources, so they are
                // not translated.
                Text(text = "VPN")
            }
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                onClick =
                    proxyModeClickHandler(
                        scope = scope,
                        proxyUsesVpnService = proxyUsesVpnService,
                        vpnConsentAccepted = vpnConsentAccepted,
                        onRequireVpnConsent = onRequireVpnConsent,
                        vpnRunning = vpnRunning,
                        container = container,
                        connected = connected,
                        notificationPermissionLauncher = notificationPermissionLauncher,
                        selectedId = selectedId,
                        errorMessage = errorMessage,
                        platformConflict = platformConflict,
                        pendingServerId = pendingServerId,
                        context = context,
                        pendingConnectMode = pendingConnectMode,
                        activity = activity,
                        vpnPermissionLauncher = vpnPermissionLauncher,
                        selectedMode = selectedMode,
                    ),
                colors = modeButtonColors(displayMode == ConnectionMode.Proxy),
            ) {
                Text(text = "Proxy")
            }
        }
        // The hint appears only when proxy traffic goes through the VPN service and the stored
        // selection is Proxy. With proxyUsesVpnService false, or with Vpn selected, the whole
        // block and its spacer are skipped.
        if (proxyUsesVpnService && selectedMode.value == ConnectionMode.Proxy) {
            Spacer(modifier = Modifier.height(10.dp))
            // remember has no keys, so the toggle is created once while this branch stays in
            // composition. It stays current because it captures the MutableState object, not its
            // value. Leaving the branch discards the remembered toggle, and it is created again on
            // return.
            val onClick =
                remember {
                    proxyTunnelHintToggle(
                        proxyTunnelHintExpanded = proxyTunnelHintExpanded,
                    )
                }
            TextButton(
                onClick = onClick,
                modifier = Modifier.padding(horizontal = 4.dp),
            ) {
                proxyTunnelHintLabel(
                    proxyTunnelHintExpanded = proxyTunnelHintExpanded,
                )
            }
            // The expanded flag belongs to the caller, so it survives while the hint is hidden.
            // Switching back to Proxy mode restores the hint in whatever open or closed state it
            // was last left.
            if (proxyTunnelHintExpanded.value) {
                Text(
                    text = stringResource(R.string.proxy_mode_android_tunnel_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
        }
        // Reading the value once into a local gives a stable non-null String inside the if.
        // Reading errorMessage.value twice would not smart-cast.
        val message = errorMessage.value
        if (message != null) {
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // The pricing button depends on both flags. It appears only while an error message is
            // shown and showPricingAction is true, so showPricingAction alone has no visible
            // effect.
            if (showPricingAction) {
                Spacer(modifier = Modifier.height(10.dp))
                Button(
                    onClick =
                        pricingClickHandler(
                            context = context,
                        ),
                ) {
                    // Like the mode labels, this button text is a literal string and is not
                    // localized.
                    Text(text = "Pricing")
                }
            }
        }
    }
}
