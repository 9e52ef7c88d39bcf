package com.cyrelix.vpn.ui.adaptive

import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * What the screens need to know about the window: wide (tablets and landscape) and short.
 */
data class CyreLixAdaptiveInfo(
    val isWideLayout: Boolean,
    val isCompactHeight: Boolean,
) {
    companion object {
        /** A phone held upright. */
        val compact = CyreLixAdaptiveInfo(isWideLayout = false, isCompactHeight = false)
    }
}

/** Caps the width at maxWidth on wide layouts; leaves it alone otherwise. */
fun Modifier.limitWidthOnWideScreen(adaptiveInfo: CyreLixAdaptiveInfo, maxWidth: Dp): Modifier =
    if (adaptiveInfo.isWideLayout) widthIn(max = maxWidth) else this
