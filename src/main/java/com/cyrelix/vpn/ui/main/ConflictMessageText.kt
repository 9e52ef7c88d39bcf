/*
 * Builds the conflict dialog's warning text from the conflict's platformBucket, using the word
 * "device" when that is null, e.g. "Another device is already active on this account."
 */
package com.cyrelix.vpn.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.cyrelix.vpn.application.usecase.ConnectionResult

internal class ConflictMessageText(
    private val conflict: ConnectionResult.PlatformConflict,
) {

    @Composable
    operator fun invoke() {
        Text(
            "Another ${conflict.platformBucket ?: "device"} is already active on this account. " +
                "If you continue, the previous device will be disconnected.",
        )
    }
}
