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
internal object `ComposableSingletons$AppRoutingScreenKt` {
    /**
     * Each label is resolved by stringResource during composition, so it follows the current
     * locale. The RowScope receiver lets the lambda fill row-based content slots.
     */
    internal val `lambda$-840734367`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_routing_apply_recommended))
    }

    internal val `lambda$2046506979`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_routing_reset_all))
    }

    internal val `lambda$936429736`: @Composable () -> Unit = {
        Text(stringResource(R.string.app_routing_reset_title))
    }

    internal val `lambda$232566761`: @Composable () -> Unit = {
        Text(stringResource(R.string.app_routing_reset_body))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the content description gives
     * screen readers a label.
     */
    internal val `lambda$1901906874`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * Primary colour and labelMedium set this reset label apart from the plain Text labels.
     */
    internal val `lambda$-765830566`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.app_routing_reset_button),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * The LazyItemScope receiver lets these headers be used as lazy list item content.
     */
    internal val `lambda$-1995744528`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.app_routing_popular))
    }

    internal val `lambda$-1834409803`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.app_routing_all_installed))
    }
}
