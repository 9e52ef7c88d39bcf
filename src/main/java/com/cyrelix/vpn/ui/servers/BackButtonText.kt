package com.cyrelix.vpn.ui.servers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyrelix.vpn.R

/** Button content showing the localized "back" label. */
internal val BackButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.back))
}
