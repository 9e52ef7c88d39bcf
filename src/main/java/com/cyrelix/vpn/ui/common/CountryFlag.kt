package com.cyrelix.vpn.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Returns the bundled SVG path under `assets/`, or null if the code is not a valid ISO 3166-1 alpha-2 style code.
 */
fun flagAssetPathForCountry(countryCode: String?): String? {
    // Null becomes empty, which fails the length check below.
    val raw = countryCode?.trim()?.uppercase().orEmpty()
    // Accepts exactly two ASCII letters after trim and uppercase, e.g. " us " gives
    // "flags/us.svg".
    if (raw.length != 2 || raw.any { it !in 'A'..'Z' }) return null
    // "UK" is not the ISO 3166-1 code for the United Kingdom, so it is mapped to "GB".
    val cc = when (raw) {
        "UK" -> "GB"
        else -> raw
    }
    return "flags/${cc.lowercase()}.svg"
}

/**
 * Country flag from bundled SVG assets. Renders nothing if the code is not a two-letter code.
 */
@Composable
fun CountryFlag(
    countryCode: String?,
    modifier: Modifier = Modifier,
    width: Dp = 32.dp,
    height: Dp = 22.dp,
    cornerRadius: Dp = 4.dp
) {
    // A null path exits here, so nothing is drawn and no space is taken.
    val assetPath = remember(countryCode) { flagAssetPathForCountry(countryCode) } ?: return
    AssetSvgImage(
        assetPath = assetPath,
        contentDescription = null,
        modifier = modifier
            .size(width = width, height = height)
            .clip(RoundedCornerShape(cornerRadius)),
        contentScale = ContentScale.Crop
    )
}
