/*
 * Draws a logo from five vector path strings on a Compose Canvas. Every path is first painted in a
 * dark base color, then white is laid over groups of paths one after another, each group shown in
 * proportion to a progress value. The paths are parsed once and shared, and each group's bounding
 * box is the union of the bounds of its paths. CyreLixLoadingIndicator supplies that progress from
 * an endless linear animation.
 */
package com.cyrelix.vpn.ui.common

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * Indices point into LoadingLogoPathData and loadingLogoPaths. The list must be non-empty, because
 * the bounds calculation calls reduce on it, and reduce throws on an empty list.
 */
private data class LogoPart(val pathIndices: List<Int>)

private val LoadingLogoPathData = listOf(
    "M123.34 6.10352e-05C129.926 6.10352e-05 135.264 5.37264 135.264 12.0001V52C135.264 58.6274 129.926 64 123.34 64H83.5923C77.0067 64 71.668 58.6274 71.668 52V12.0001C71.668 5.37264 77.0067 6.10352e-05 83.5923 6.10352e-05H123.34ZM85.5797 6.00006C81.1893 6.00006 77.6302 9.58177 77.6302 14V52.8C77.6302 55.6719 79.9436 58 82.7974 58C85.6511 58 87.9645 55.6719 87.9645 52.8V49.1C87.9645 46.2834 90.2335 44 93.0324 44C95.8312 44 98.1002 46.2834 98.1002 49.1V52.8C98.1002 55.6719 100.414 58 103.267 58C106.121 58 108.435 55.6719 108.435 52.8V49.3C108.435 46.3729 110.792 44 113.701 44C116.61 44 118.968 46.3729 118.968 49.3V52.8C118.968 55.6719 121.281 58 124.135 58C126.989 58 129.302 55.6719 129.302 52.8V14C129.302 9.58177 125.743 6.00006 121.353 6.00006H85.5797Z",
    "M98.8187 19.6691C98.8187 17.6427 100.461 16.0001 102.488 16.0001C104.514 16.0001 106.157 17.6427 106.157 19.6691V28.331C106.157 30.3574 104.514 32 102.488 32C100.461 32 98.8187 30.3574 98.8187 28.331V19.6691Z",
    "M114.718 19.6691C114.718 17.6427 116.36 16.0001 118.387 16.0001C120.413 16.0001 122.056 17.6427 122.056 19.6691V28.331C122.056 30.3574 120.413 32 118.387 32C116.36 32 114.718 30.3574 114.718 28.331V19.6691Z",
    "M31.7979 0C49.3594 0 63.5957 14.3269 63.5957 32C63.5957 49.6731 49.3594 64 31.7979 64C14.2364 63.9999 1.53655e-05 49.673 0 32C0 14.327 14.2364 0.00012449 31.7979 0ZM31.7695 7.38672C30.3795 7.36812 29.6974 8.25029 29.1816 9.3916C27.2848 13.5875 25.4024 17.7892 23.4326 21.9512C23.0888 22.6381 22.5365 23.1967 21.8555 23.5459C17.7721 25.5037 13.6459 27.3732 9.52148 29.2539C8.29562 29.8124 7.31661 30.5406 7.33887 32.0449C7.36129 33.4779 8.30434 34.1818 9.4834 34.7178C13.6042 36.5966 17.7293 38.4718 21.8184 40.4277C22.5037 40.7681 23.0633 41.3196 23.416 42.002C25.3465 46.0756 27.1928 50.1925 29.043 54.3037C29.6092 55.5657 30.2581 56.6378 31.8672 56.6152C33.409 56.6002 34.0314 55.5483 34.5752 54.3428C36.4309 50.2316 38.2735 46.1145 40.2021 42.0391C40.546 41.3528 41.0986 40.7947 41.7793 40.4463C45.8646 38.4885 49.9916 36.6171 54.1143 34.7363C55.342 34.1778 56.3194 33.4555 56.2988 31.9473C56.2763 30.5106 55.3325 29.8113 54.1553 29.2734C50.0739 27.4135 45.9867 25.5665 41.9482 23.6182C41.1853 23.2356 40.5617 22.6197 40.167 21.8594C38.1842 17.7069 36.3061 13.5034 34.4111 9.30762C33.8841 8.13969 33.1469 7.33406 31.7695 7.38672Z",
    "M191.936 6.10352e-05C195.078 6.10817e-05 197.98 1.68712 199.55 4.4253L212.824 27.5798C214.392 30.3154 214.392 33.6847 212.824 36.4202L199.55 59.5748C197.98 62.3129 195.078 64 191.936 64H165.4C162.258 64 159.356 62.3129 157.786 59.5748L144.512 36.4202C142.944 33.6847 142.944 30.3154 144.512 27.5798L157.786 4.4253C159.356 1.68713 162.258 6.09886e-05 165.4 6.10352e-05H191.936ZM195.139 25.4649C197.88 19.113 191.474 12.6661 185.162 15.4248L181.689 16.9428C179.762 17.7851 177.574 17.785 175.647 16.9428L172.174 15.4248C165.862 12.6661 159.456 19.113 162.197 25.4649L163.705 28.9599C164.542 30.8992 164.542 33.1009 163.705 35.0402L162.197 38.5351C159.456 44.887 165.862 51.334 172.174 48.5753L175.647 47.0572C177.574 46.215 179.762 46.215 181.689 47.0572L185.162 48.5753C191.474 51.334 197.88 44.887 195.139 38.5351L193.63 35.0402C192.793 33.1009 192.793 30.8991 193.63 28.9599L195.139 25.4649Z"
)

/**
 * List order sets the fill order, not the order of the path strings. Part 0 fills first with path
 * 3, then paths 0 to 2 fill together, then path 4.
 */
private val loadingLogoParts = listOf(
    LogoPart(listOf(3)),
    LogoPart(listOf(0, 1, 2)),
    LogoPart(listOf(4))
)

/**
 * Path coordinates are taken in this 214 by 64 unit space, and the canvas scales that space to fit
 * its size.
 */
private val LogoViewportWidth = 214f
private val LogoViewportHeight = 64f
private val LogoBaseColor = Color(0xFF16171B)
private val LogoFillColor = Color.White

/**
 * Parsed on first access and then reused by every call. The clip bounds below depend on it, so it
 * is forced before them.
 */
private val loadingLogoPaths: List<Path> by lazy {
    val parser = PathParser()
    LoadingLogoPathData.map { data ->
        parser.parsePathString(data).toPath()
    }
}

/**
 * Bounds are in viewport units, which match the scaled space where clipRect is applied. A part
 * with several paths gets one box that covers all of them.
 */
private val loadingLogoPartBounds: List<Rect> by lazy {
    loadingLogoParts.map { part ->
        part.pathIndices
            .map { loadingLogoPaths[it].getBounds() }
            .reduce { acc, rect -> unionRects(acc, rect) }
    }
}

/**
 * Returns the smallest rectangle that contains both a and b.
 */
private fun unionRects(a: Rect, b: Rect): Rect {
    return Rect(
        left = min(a.left, b.left),
        top = min(a.top, b.top),
        right = max(a.right, b.right),
        bottom = max(a.bottom, b.bottom)
    )
}

/**
 * Draws the logo at a fixed progress. The width and height set the canvas size, and the logo is
 * fitted inside it.
 */
@Composable
fun CyreLixLoadingLogo(
    modifier: Modifier = Modifier,
    width: Dp = 160.dp,
    height: Dp = 48.dp,
    progress: Float
) {
    // Out-of-range input is pinned to the range, so 1.3 draws as fully filled and -0.2 draws as
    // empty.
    val clamped = progress.coerceIn(0f, 1f)
    Canvas(modifier = modifier.width(width).height(height)) {
        val scaleX = size.width / LogoViewportWidth
        val scaleY = size.height / LogoViewportHeight
        // Taking the smaller factor keeps the aspect ratio. For example, a 214 by 128 px canvas
        // gets scale 1, and offsetY is (128 - 64) / 2 = 32, which centres the logo vertically.
        val scale = min(scaleX, scaleY)
        val offsetX = (size.width - LogoViewportWidth * scale) / 2f
        val offsetY = (size.height - LogoViewportHeight * scale) / 2f

        translate(left = offsetX, top = offsetY) {
            // The translate is applied outside the scale, so the offsets stay in pixels while the
            // paths are drawn in viewport units from the translated origin.
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero) {
                // The base pass draws all five paths, so any part of a group not yet revealed
                // shows the dark color.
                loadingLogoPaths.forEach { path ->
                    drawPath(path = path, color = LogoBaseColor)
                }

                // Parts fill one after another, each revealed left to right by a growing clip.
                val count = loadingLogoParts.size
                // Each part gets an equal 1/count share of progress. With clamped = 0.5 and count
                // = 3, part 0 gets 1.5, coerced to 1 (full). Part 1 gets 0.5 (half width), and
                // part 2 gets -0.5, coerced to 0.
                loadingLogoParts.forEachIndexed { index, part ->
                    val partProgress = (clamped * count - index).coerceIn(0f, 1f)
                    // Parts that have not started are skipped, which also avoids a zero-width
                    // clip.
                    if (partProgress <= 0f) return@forEachIndexed
                    val bounds = loadingLogoPartBounds[index]
                    val clipWidth = bounds.width * partProgress
                    clipRect(
                        left = bounds.left,
                        top = bounds.top,
                        right = bounds.left + clipWidth,
                        bottom = bounds.bottom,
                        clipOp = ClipOp.Intersect
                    ) {
                        // Only this part's paths are drawn under the clip, so other groups keep
                        // the base color.
                        part.pathIndices.forEach { pathIndex ->
                            drawPath(path = loadingLogoPaths[pathIndex], color = LogoFillColor)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loops the logo fill from empty to full every 1800 ms, then jumps back to empty.
 */
@Composable
fun CyreLixLoadingIndicator(
    modifier: Modifier = Modifier,
    width: Dp = 160.dp,
    height: Dp = 48.dp
) {
    val transition = rememberInfiniteTransition(label = "cyrelix-logo-load")
    // The delegated value is read during composition, so each animation frame recomposes the logo
    // with the new progress.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1800, easing = LinearEasing)),
        label = "logo-fill"
    )
    CyreLixLoadingLogo(modifier = modifier, width = width, height = height, progress = progress)
}
