/*
 * Draws one circular Material 3 button whose colours and label both follow the running flag; the
 * caller keeps that flag and handles the click, and the button holds no state of its own.
 */
package com.cyrelix.vpn.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.R

/**
 * The round power button: filled and saying Disconnect while running, muted and saying Connect
 * otherwise.
 */
@Composable
internal fun GlassyPowerButton(running: Boolean, onClick: () -> Unit) {
    // Both colours are read from the current MaterialTheme scheme, so under the scheme
    // CyreLixTheme sets, a running button is lime with near-black text and an idle one is a dark
    // panel.
    Button(
        onClick = onClick,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (running) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (running) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
        ),
        modifier = Modifier.size(128.dp)
    ) {
        Text(
            text = stringResource(if (running) R.string.disconnect else R.string.connect),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}
