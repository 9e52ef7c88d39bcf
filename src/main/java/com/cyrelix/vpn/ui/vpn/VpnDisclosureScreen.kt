/*
 * Shows the VPN disclosure text with accept and cancel buttons. Accepting stores consent through
 * the container's vpnConsentStore in a coroutine and only then calls onAccepted. Cancelling calls
 * onCancelled and writes nothing.
 */
package com.cyrelix.vpn.ui.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.R
import com.cyrelix.vpn.di.AppContainer
import kotlinx.coroutines.launch

/**
 * VPN disclosure screen. Consent is recorded when the user accepts,
 * before [onAccepted] is called.
 */
@Composable
fun VpnDisclosureScreen(
    container: AppContainer,
    onAccepted: () -> Unit,
    onCancelled: () -> Unit,
) {
    // This scope is tied to this composition, so leaving the screen cancels a pending accept and
    // onAccepted may then never run.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.vpn_disclosure_title), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.vpn_disclosure_body), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        Button(onClick = {
            scope.launch {
                // Consent is written before onAccepted so the next screen already sees it stored;
                // if this call throws, onAccepted is skipped.
                container.vpnConsentStore.setAccepted(true)
                onAccepted()
            }
        }) { Text(stringResource(R.string.vpn_disclosure_accept)) }
        Spacer(Modifier.height(8.dp))
        // The callback is passed straight through, with no coroutine and no consent change.
        Button(onClick = onCancelled) { Text(stringResource(R.string.vpn_disclosure_cancel)) }
    }
}
