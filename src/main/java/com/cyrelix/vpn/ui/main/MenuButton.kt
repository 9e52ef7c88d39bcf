/*
 * Renders a menu icon button that opens the drawer controlled by the given DrawerState.
 */
package com.cyrelix.vpn.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MenuButton(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {

    /**
     * As an extension on RowScope, this can only be invoked inside a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // DrawerState.open is a suspend function, so it is launched in the given scope instead of
        // being called directly from the click lambda.
        IconButton(onClick = { scope.launch { drawerState.open() } }) {
            Icon(
                imageVector = Icons.Filled.Menu,
                contentDescription = "Menu",
            )
        }
    }
}
