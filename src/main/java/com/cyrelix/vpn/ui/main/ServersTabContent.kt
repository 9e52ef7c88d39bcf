/*
 * Renders a searchable server list tab with three sections (fastest, recent, saved) and rows that
 * can be swiped to add or remove favorites. ServersTabContent keeps the search text and selected
 * section in local state, filters and orders the incoming servers, then shows one of four things:
 * a loading indicator, error text, an empty message, or a LazyColumn of SwipeableServerRow. Each
 * row wraps ServerListRow in a horizontal-drag handler that slides the card. If the card is
 * released past a threshold, a callback launches a favorite write on container.preferencesStore.
 * New favorite state returns through the favoriteServerIds parameter rather than being changed
 * locally. Most sizes are multiplied by one scale factor, which is derived from the screen's short
 * side on wide layouts.
 */
package com.cyrelix.vpn.ui.main

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrelix.vpn.R
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.ui.adaptive.CyreLixAdaptiveInfo
import com.cyrelix.vpn.ui.adaptive.limitWidthOnWideScreen
import com.cyrelix.vpn.ui.common.AssetSvgImage
import com.cyrelix.vpn.ui.common.CountryFlag
import com.cyrelix.vpn.ui.common.CyreLixLoadingIndicator
import com.cyrelix.vpn.ui.common.performCyreLixTick
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Accent colour used for the search cursor, the add-favorite badge and the tint of the favorite
 * marker on a row.
 */
private val AccentColor = Color(0xFFC8FA43)
private val MutedColor = Color(0xFF646464)
/**
 * Shared background for the selected tab, the highlighted row and the remove-favorite badge.
 */
private val RowHighlightColor = Color(0xFF16171B)
private val SearchBorderColor = Color(0xFF646464)
private val searchFieldHeight = 80.dp
private val searchCapsuleShape = RoundedCornerShape(50)
private val favoriteActionBadgeWidth = 117.dp
private val favoriteActionBadgeHeight = 64.dp
/**
 * Unscaled drag distance a row must reach at release to trigger its favorite action, while
 * favoriteSwipeMaxOffset caps how far the card can slide.
 */
private val favoriteSwipeThreshold = 76.dp
private val favoriteSwipeMaxOffset = 132.dp
private val favoritePingGap = 20.dp
private val serverRowSpacing = 12.dp

@Composable
fun ServersTabContent(
    container: AppContainer,
    modifier: Modifier = Modifier,
    adaptiveInfo: CyreLixAdaptiveInfo = CyreLixAdaptiveInfo.Compact,
    servers: List<VpnServer>,
    serversLoading: Boolean,
    serversError: String?,
    pingMeasurementRunning: Boolean,
    highlightedServerId: String?,
    favoriteServerIds: Set<String>,
    recentServerIds: List<String>,
    onServerSelected: (VpnServer) -> Unit,
) {
    // Search text and section are held with remember rather than rememberSaveable, and the list
    // opens on Fastest.
    var searchQuery by remember { mutableStateOf("") }
    var selectedSection by remember { mutableStateOf(ServerListSection.Fastest) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Short screen side in pixels, for example 800dp by 1280dp at density 2 gives 1600px.
    val minScreenPx = minOf(
        configuration.screenWidthDp * density.density,
        configuration.screenHeightDp * density.density,
    )
    // Scale the list up on large wide screens, relative to a 1200px short side.
    val listUiScale = if (adaptiveInfo.isWideLayout && minScreenPx >= 1200f) {
        (minScreenPx / 1200f).coerceIn(1f, 1.65f)
    } else {
        1f
    }
    // On wide layouts the width cap grows with the scale but stops at 1180dp, for example 760dp ×
    // 1.65 = 1254dp, capped to 1180dp.
    val listMaxWidth = if (adaptiveInfo.isWideLayout) {
        (760.dp * listUiScale).coerceAtMost(1180.dp)
    } else {
        760.dp
    }

    // The list is only recomputed when one of these five keys changes, so favorite or recent
    // updates from outside refresh the Saved and Recent views.
    val filteredServers = remember(servers, searchQuery, selectedSection, favoriteServerIds, recentServerIds) {
        // The query is trimmed and lowercased, and a blank query keeps every server. Otherwise a
        // server matches on a substring of its name, location or country code.
        val query = searchQuery.trim().lowercase()
        val searched = servers.filter { server ->
            query.isBlank() ||
                server.name.lowercase().contains(query) ||
                server.location.lowercase().contains(query) ||
                server.countryCode.lowercase().contains(query)
        }
        when (selectedSection) {
            // Servers without a ping sort last through Int.MAX_VALUE, and equal pings are ordered
            // by name. For example, pings 40 (B), null (A) and 40 (A) give A/40, B/40, then
            // A/null.
            ServerListSection.Fastest -> searched.sortedWith(
                compareBy<VpnServer> { it.pingMilliseconds ?: Int.MAX_VALUE }
                    .thenBy { it.name },
            )
            ServerListSection.Recent -> {
                // Recent keeps the order of recentServerIds and drops ids not in the searched
                // list. If no id matches, it falls back to the first five searched servers in
                // their incoming order. Ids are compared lowercased, so if two servers differ only
                // in case, the later one wins in byId.
                val byId = searched.associateBy { it.id.lowercase() }
                recentServerIds.mapNotNull { id -> byId[id.lowercase()] }
                    .ifEmpty { searched.take(5) }
            }
            // Saved keeps the incoming server order, matching favorite ids without regard to case.
            ServerListSection.Saved -> searched.filter { server ->
                favoriteServerIds.any { favoriteId -> favoriteId.equals(server.id, ignoreCase = true) }
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .limitWidthOnWideScreen(adaptiveInfo, listMaxWidth)
                .fillMaxSize()
                .padding(horizontal = 21.dp * listUiScale),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp * listUiScale))
            ServerSearchField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                scale = listUiScale,
            )
            Spacer(Modifier.height(16.dp * listUiScale))
            ServerSectionTabs(
                selected = selectedSection,
                onSelect = { section ->
                    if (selectedSection != section) {
                        // Tapping the tab that is already selected gives neither a haptic tick nor
                        // a state change.
                        performCyreLixTick(haptic)
                        selectedSection = section
                    }
                },
                scale = listUiScale,
            )
            Spacer(Modifier.height(12.dp * listUiScale))

            when {
                // The loading indicator only appears on a first load with no servers. When servers
                // are already present, a reload leaves the list visible. An error is shown ahead
                // of the empty message and the list.
                serversLoading && servers.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        CyreLixLoadingIndicator(
                            logoSize = 180.dp * listUiScale,
                            progressSize = 54.dp * listUiScale,
                        )
                    }
                }
                serversError != null -> {
                    Text(
                        text = serversError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = (16f * listUiScale).sp,
                            lineHeight = (24f * listUiScale).sp,
                        ),
                        modifier = Modifier.padding(vertical = 24.dp * listUiScale),
                    )
                }
                // Reached when search or section filtering leaves nothing, and also when the
                // server list itself is empty and not loading.
                filteredServers.isEmpty() -> {
                    Text(
                        text = stringResource(R.string.server_list_subtitle),
                        color = MutedColor,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = (15f * listUiScale).sp,
                            lineHeight = (22f * listUiScale).sp,
                        ),
                        modifier = Modifier.padding(vertical = 24.dp * listUiScale),
                    )
                }
                else -> {
                    // weight(1f) lets the list take the remaining column height and scroll inside
                    // it.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(bottom = 16.dp * listUiScale),
                        verticalArrangement = Arrangement.spacedBy(serverRowSpacing * listUiScale),
                    ) {
                        // Keys by server.id so each row's swipe state stays with its server when
                        // the order changes. Ids must be unique within the list, because
                        // LazyColumn rejects duplicate keys.
                        items(
                            items = filteredServers,
                            key = { server -> server.id },
                        ) { server ->
                            val isFavorite = favoriteServerIds.any { it.equals(server.id, ignoreCase = true) }
                            // Favorite writes are launched on the composition's coroutine scope.
                            // The row's favorite state only changes once favoriteServerIds comes
                            // back updated. The selected flag is false when highlightedServerId is
                            // null. A ping counts as pending only while measurement runs and this
                            // server has no value yet.
                            SwipeableServerRow(
                                server = server,
                                selected = highlightedServerId.equals(server.id, ignoreCase = true),
                                pingPending = pingMeasurementRunning && server.pingMilliseconds == null,
                                isFavorite = isFavorite,
                                onClick = {
                                    performCyreLixTick(haptic)
                                    onServerSelected(server)
                                },
                                onAddFavorite = {
                                    performCyreLixTick(haptic)
                                    scope.launch { container.preferencesStore.addFavoriteServer(server.id) }
                                },
                                onRemoveFavorite = {
                                    performCyreLixTick(haptic)
                                    scope.launch { container.preferencesStore.removeFavoriteServer(server.id) }
                                },
                                scale = listUiScale,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ServerSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    scale: Float = 1f,
) {
    // Capsule search field: clip and border share one shape, so the outline follows the rounded
    // ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(searchFieldHeight * scale)
            .clip(searchCapsuleShape)
            .border(BorderStroke(1.dp, SearchBorderColor), searchCapsuleShape)
            .padding(horizontal = 20.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        AssetSvgImage(
            assetFileName = "Search.svg",
            contentDescription = null,
            modifier = Modifier.size(24.dp * scale),
        )
        Spacer(Modifier.width(12.dp * scale))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = Color.White,
                fontSize = (16f * scale).sp,
                lineHeight = (24f * scale).sp,
            ),
            singleLine = true,
            cursorBrush = SolidColor(AccentColor),
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    // The placeholder shows whenever the value is blank, including input made only
                    // of spaces. innerTextField is still drawn after it, so the cursor stays
                    // visible.
                    Text(
                        text = stringResource(R.string.search_connections),
                        color = MutedColor,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = (16f * scale).sp,
                            lineHeight = (24f * scale).sp,
                        ),
                    )
                }
                innerTextField()
            },
        )
    }
}

@Composable
private fun ServerSectionTabs(
    selected: ServerListSection,
    onSelect: (ServerListSection) -> Unit,
    scale: Float = 1f,
) {
    // Three tabs share the width equally through weight(1f). Each tab reports its own section to
    // onSelect.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp * scale),
        verticalAlignment = Alignment.Top,
    ) {
        ServerSectionTab(
            label = stringResource(R.string.servers_tab_fastest),
            selected = selected == ServerListSection.Fastest,
            onClick = { onSelect(ServerListSection.Fastest) },
            modifier = Modifier.weight(1f),
            scale = scale,
        )
        ServerSectionTab(
            label = stringResource(R.string.servers_tab_recent),
            selected = selected == ServerListSection.Recent,
            onClick = { onSelect(ServerListSection.Recent) },
            modifier = Modifier.weight(1f),
            scale = scale,
        )
        ServerSectionTab(
            label = stringResource(R.string.servers_tab_saved),
            selected = selected == ServerListSection.Saved,
            onClick = { onSelect(ServerListSection.Saved) },
            modifier = Modifier.weight(1f),
            scale = scale,
        )
    }
}

@Composable
private fun ServerSectionTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // The selected tab gets the highlight background and semibold white text, while the others
    // stay transparent with muted text.
    Box(
        modifier = modifier
            .height(44.dp * scale)
            .clip(RoundedCornerShape(40.dp))
            .background(if (selected) RowHighlightColor else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else MutedColor,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = (15f * scale).sp,
                lineHeight = (20f * scale).sp,
            ),
        )
    }
}

/**
 * Wraps a server row in a horizontal swipe. Favorites slide left to be removed and other servers
 * slide right to be added. A release past the scaled threshold fires the matching callback, and
 * the card then springs back to zero.
 */
@Composable
internal fun SwipeableServerRow(
    server: VpnServer,
    selected: Boolean,
    pingPending: Boolean,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onAddFavorite: () -> Unit,
    onRemoveFavorite: () -> Unit,
    scale: Float = 1f,
) {
    val density = LocalDensity.current
    // Pixel values come from the scaled dp constants. At scale 1 and density 2, the threshold is
    // 152px and the maximum offset 264px.
    val swipeThresholdPx = with(density) { (favoriteSwipeThreshold * scale).toPx() }
    val maxSwipeOffsetPx = with(density) { (favoriteSwipeMaxOffset * scale).toPx() }
    // The drag state is keyed on server.id and isFavorite. When a swipe flips the favorite state,
    // the offset and dragging flag start fresh for the new direction.
    var dragTargetOffsetPx by remember(server.id, isFavorite) { mutableFloatStateOf(0f) }
    var isDraggingFavoriteAction by remember(server.id, isFavorite) { mutableStateOf(false) }
    // The drawn offset eases toward the target over 120ms. That makes the snap back to zero after
    // release animate instead of jumping.
    val dragOffsetPx by animateFloatAsState(
        targetValue = dragTargetOffsetPx,
        animationSpec = tween(durationMillis = 120),
        label = "favoriteCardSwipe",
    )

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The badge is only drawn while a drag is active and the target is non-zero. It sits at
        // the end for favorites, uncovered as the card moves left, and at the start for the rest.
        if (isDraggingFavoriteAction && abs(dragTargetOffsetPx) > 0f) {
            FavoriteActionBadge(
                remove = isFavorite,
                modifier = Modifier.align(
                    if (isFavorite) Alignment.CenterEnd else Alignment.CenterStart,
                ),
                scale = scale,
            )
        }
        ServerListRow(
            server = server,
            selected = selected,
            pingPending = pingPending,
            isFavorite = isFavorite,
            onClick = onClick,
            modifier = Modifier
                .graphicsLayer { translationX = dragOffsetPx }
                .pointerInput(server.id, isFavorite) {
                    // pointerInput is keyed on server.id and isFavorite, so the detector restarts
                    // and its lambdas see the current favorite state. Each change is consumed so
                    // parents do not also handle the drag. On release, a target of 100px against a
                    // 152px threshold does nothing, while 160px fires the callback. A cancelled
                    // drag only resets.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            isDraggingFavoriteAction = true
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            val nextOffset = dragTargetOffsetPx + dragAmount
                            // Favorites swipe left to remove, other servers swipe right to add.
                            dragTargetOffsetPx = if (isFavorite) {
                                // For favorites the offset stays within [-max, 0]. With a 264px
                                // maximum, a drag totalling -300px stops at -264px.
                                nextOffset.coerceIn(-maxSwipeOffsetPx, 0f)
                            } else {
                                // For non-favorites the offset stays within [0, max], so dragging
                                // left from rest leaves the card in place.
                                nextOffset.coerceIn(0f, maxSwipeOffsetPx)
                            }
                        },
                        onDragCancel = {
                            isDraggingFavoriteAction = false
                            dragTargetOffsetPx = 0f
                        },
                        onDragEnd = {
                            val didTriggerFavorite = abs(dragTargetOffsetPx) >= swipeThresholdPx
                            if (didTriggerFavorite) {
                                if (isFavorite) {
                                    onRemoveFavorite()
                                } else {
                                    onAddFavorite()
                                }
                            }
                            isDraggingFavoriteAction = false
                            dragTargetOffsetPx = 0f
                        },
                    )
                },
            scale = scale,
        )
    }
}

@Composable
private fun FavoriteActionBadge(
    remove: Boolean,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // The remove badge uses the highlight colour with a trash icon, and the add badge uses the
    // accent colour with the Base icon. Its content description follows the action.
    Box(
        modifier = modifier
            .width(favoriteActionBadgeWidth * scale)
            .height(favoriteActionBadgeHeight * scale)
            .clip(RoundedCornerShape(32.dp))
            .background(if (remove) RowHighlightColor else AccentColor),
        contentAlignment = Alignment.Center,
    ) {
        AssetSvgImage(
            assetFileName = if (remove) "Trash can.svg" else "Base.svg",
            contentDescription = stringResource(
                if (remove) R.string.remove_from_favorites else R.string.add_to_favorites,
            ),
            modifier = Modifier.size(24.dp * scale),
        )
    }
}

@Composable
private fun ServerListRow(
    server: VpnServer,
    selected: Boolean,
    pingPending: Boolean,
    isFavorite: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // The title falls back to location when the name is blank. The city line is the location only
    // if it is non-blank and differs from the title ignoring case. For example, a blank name with
    // location "Berlin" gives the title Berlin and an empty city.
    val country = server.name.ifBlank { server.location }
    val city = server.location.takeIf { it.isNotBlank() && !it.equals(country, ignoreCase = true) }.orEmpty()
    // Precedence is a measured value first, then "measuring" while pending, else "unavailable".
    val pingLabel = when {
        server.pingMilliseconds != null ->
            stringResource(R.string.ping_ms, server.pingMilliseconds)
        pingPending ->
            stringResource(R.string.ping_measuring)
        else ->
            stringResource(R.string.ping_unavailable)
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(40.dp))
            .background(if (selected) RowHighlightColor else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp * scale, vertical = 14.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Relay-chain servers show an entry flag, an arrow and an exit flag. The exit code becomes
        // empty when relayViaCountryCode is null.
        if (server.hasRelayChain) {
            RelayChainFlags(
                entryCode = server.countryCode,
                exitCode = server.relayViaCountryCode.orEmpty(),
                modifier = Modifier.padding(end = 12.dp * scale),
                scale = scale,
            )
        } else {
            CountryFlag(
                server.countryCode,
                Modifier.padding(end = 12.dp * scale),
                width = 32.dp * scale,
                height = 22.dp * scale,
                cornerRadius = 4.dp * scale,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = country,
                color = Color.White,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = (16f * scale).sp,
                    lineHeight = (24f * scale).sp,
                ),
            )
            // Relay chains prefer chainDisplay and fall back to the city. Other servers use the
            // city. A blank result leaves out the second line completely.
            val detailLine = when {
                server.hasRelayChain -> server.chainDisplay ?: city
                city.isNotBlank() -> city
                else -> ""
            }
            if (detailLine.isNotBlank()) {
                Text(
                    text = detailLine,
                    color = MutedColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = (15f * scale).sp,
                        lineHeight = (22f * scale).sp,
                    ),
                )
            }
        }
        // Favorites get an accent-tinted marker and a fixed gap before the ping text.
        // Non-favorites go straight from the text column to the ping.
        if (isFavorite) {
            AssetSvgImage(
                assetFileName = "Base.svg",
                contentDescription = stringResource(R.string.add_to_favorites),
                modifier = Modifier.size(24.dp * scale),
                colorFilter = ColorFilter.tint(AccentColor),
            )
            Spacer(Modifier.width(favoritePingGap * scale))
        }
        Text(
            text = pingLabel,
            color = MutedColor,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = (15f * scale).sp,
                lineHeight = (22f * scale).sp,
            ),
        )
    }
}

@Composable
private fun RelayChainFlags(
    entryCode: String,
    exitCode: String,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // Both flags use the same scaled 32 by 22 size, with a small gap around the arrow.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp * scale),
    ) {
        CountryFlag(entryCode, width = 32.dp * scale, height = 22.dp * scale, cornerRadius = 4.dp * scale)
        Text(
            text = "→",
            color = MutedColor,
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = (13f * scale).sp,
                lineHeight = (18f * scale).sp,
            ),
        )
        CountryFlag(exitCode, width = 32.dp * scale, height = 22.dp * scale, cornerRadius = 4.dp * scale)
    }
}
