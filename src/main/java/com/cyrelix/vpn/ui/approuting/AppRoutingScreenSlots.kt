/*
 * Holds fixed text and icon content as stored composable lambdas, so the routing screen passes the
 * same instances to its slots on every recomposition instead of building new ones.
 */
package com.cyrelix.vpn.ui.approuting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyrelix.vpn.R

// Shared, state-free composable lambdas used by the app routing screen.
internal object AppRoutingScreenSlots {
    /**
     * The RowScope receiver matches row-scoped slots such as Material3 button content, so this can
     * be passed there directly.
     */
    internal val ApplyRecommendedLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_routing_apply_recommended))
    }

    internal val ResetAllLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_routing_reset_all))
    }

    /**
     * Takes no receiver, fitting dialog title and text slots.
     */
    internal val ResetDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.app_routing_reset_title))
    }

    internal val ResetDialogBody: @Composable () -> Unit = {
        Text(stringResource(R.string.app_routing_reset_body))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the string gives screen readers
     * a label.
     */
    internal val BackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * Sets colour and style explicitly rather than inheriting them from the surrounding content.
     */
    internal val ResetButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.app_routing_reset_button),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * The LazyItemScope receiver lets it serve directly as a lazy list item's content.
     */
    internal val PopularAppsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.app_routing_popular))
    }

    internal val InstalledAppsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.app_routing_all_installed))
    }
}
