/*
 * Loads an SVG from the app's bundled assets through Coil's SVG decoder and shows it centered in a
 * box sized by the caller's modifier. The request is remembered per asset path, so recompositions
 * with the same path reuse it.
 */
package com.cyrelix.vpn.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest

/**
 * Renders an SVG from the `assets/` directory using Coil [AsyncImage] + [SvgDecoder].
 */
@Composable
fun AssetSvgImage(
    assetPath: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    colorFilter: ColorFilter? = null
) {
    val context = LocalContext.current
    // Keyed only on assetPath, so a change in context alone does not rebuild the request.
    val model = remember(assetPath) {
        ImageRequest.Builder(context)
            .data("file:///android_asset/$assetPath")
            .decoderFactory(SvgDecoder.Factory())
            .build()
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // matchParentSize fills the box without taking part in its measurement, so the caller's
        // modifier decides the size.
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = Modifier.matchParentSize(),
            contentScale = contentScale,
            colorFilter = colorFilter
        )
    }
}
