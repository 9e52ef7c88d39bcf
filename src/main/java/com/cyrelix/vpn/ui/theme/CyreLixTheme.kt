package com.cyrelix.vpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The colours the screens draw with: near-black background, lime accent, dark panels, grey outline.
private val CyreLixColors = darkColorScheme(
    primary = Color(0xFFC8FA43),
    onPrimary = Color(0xFF09090B),
    background = Color(0xFF09090B),
    onBackground = Color.White,
    surface = Color(0xFF09090B),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF16171B),
    outline = Color(0xFF646464),
)

@Composable
fun CyreLixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CyreLixColors, content = content)
}
