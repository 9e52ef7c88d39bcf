/*
 * Renders the conflict dialog's cancel button. It only sets the shared conflict state to null,
 * which closes the dialog without revoking any device or connecting.
 */
package com.cyrelix.vpn.ui.main

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyrelix.vpn.application.usecase.ConnectionResult

internal class DismissConflictButton(
    private val platformConflict: MutableState<ConnectionResult.PlatformConflict?>,
) {

    @Composable
    operator fun invoke() {
        Button(onClick = { platformConflict.value = null }) {
            Text("Cancel")
        }
    }
}
