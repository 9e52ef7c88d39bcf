/*
 * Draws the main-screen tab switcher in two layouts: a horizontal bottom bar and a vertical rail
 * that can be scaled. Both show Home, Servers and Settings and work the same way. The caller owns
 * `selectedTab` and passes it in. A tap plays a haptic tick only when it changes the tab, then
 * reports the tab through `onTabSelected`. The selected item gets the shared dark background.
 */
package com.cyrelix.vpn.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.R
import com.cyrelix.vpn.ui.common.performCyreLixTick

/**
 * The modifier chain applies padding before this height, so the items fill exactly 80dp. The row's
 * total height is then 80dp, plus 24dp of vertical padding, plus the navigation-bar inset.
 */
private val NavBarHeight = 80.dp

private val NavItemSpacing = 10.dp

/**
 * Equal to half of `NavBarHeight`, so a bar item that fills the full 80dp height gets fully
 * rounded ends.
 */
private val NavCornerRadius = 40.dp

/**
 * Both the bar items and the rail items use this fill for the selected state.
 */
private val NavActiveBackground = Color(0xFF16171B)

@Composable
fun CyreLixBottomNav(
    selectedTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once during composition, then captured by each item's click lambda.
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 21.dp, vertical = 12.dp)
            .height(NavBarHeight),
        horizontalArrangement = Arrangement.spacedBy(NavItemSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With weight 1f, the three items split the width left after padding and the two 10dp
        // gaps. On a 400dp screen that is (400 - 42 - 20) / 3 ≈ 112.7dp each. The click handler
        // always calls `onTabSelected`, even for the current tab, but ticks only when the tab
        // changes.
        CyreLixNavItem(
            iconRes = R.drawable.ic_nav_home,
            selected = selectedTab == MainTab.Home,
            onClick = {
                if (selectedTab != MainTab.Home) performCyreLixTick(haptic)
                onTabSelected(MainTab.Home)
            },
            modifier = Modifier.weight(1f)
        )
        CyreLixNavItem(
            iconRes = R.drawable.ic_nav_basketball,
            selected = selectedTab == MainTab.Servers,
            onClick = {
                if (selectedTab != MainTab.Servers) performCyreLixTick(haptic)
                onTabSelected(MainTab.Servers)
            },
            modifier = Modifier.weight(1f)
        )
        CyreLixNavItem(
            iconRes = R.drawable.ic_nav_settings,
            selected = selectedTab == MainTab.Settings,
            onClick = {
                if (selectedTab != MainTab.Settings) performCyreLixTick(haptic)
                onTabSelected(MainTab.Settings)
            },
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun CyreLixNavItem(
    iconRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // `clip` comes before `background` and `clickable`, so both the selected fill and the press
    // ripple stay inside the rounded shape.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(NavCornerRadius))
            .background(if (selected) NavActiveBackground else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The bar icon is always tinted white and has no content description. Selection shows only
        // through the background behind it.
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            colorFilter = ColorFilter.tint(Color.White)
        )
    }
}

/**
 * Vertical navigation rail; [scale] multiplies the rail width, item sizes and spacing.
 */
@Composable
fun CyreLixNavigationRail(
    selectedTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1f
) {
    // Every rail dimension is a base value times `scale`. With scale 1.5, the rail is 132dp wide
    // with 21dp gaps, and each item is 81dp with a 46.5dp icon.
    val haptic = LocalHapticFeedback.current
    // The column is centred vertically within the full-height box, so the items sit in the middle
    // of the rail.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .width((88 * scale).dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy((14 * scale).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Unlike the bottom bar, the rail items carry content descriptions taken from string
            // resources.
            CyreLixRailItem(
                iconRes = R.drawable.ic_nav_home,
                selected = selectedTab == MainTab.Home,
                contentDescription = stringResource(R.string.app_name),
                scale = scale,
                onClick = {
                    if (selectedTab != MainTab.Home) performCyreLixTick(haptic)
                    onTabSelected(MainTab.Home)
                }
            )
            CyreLixRailItem(
                iconRes = R.drawable.ic_nav_basketball,
                selected = selectedTab == MainTab.Servers,
                contentDescription = stringResource(R.string.server_list_title),
                scale = scale,
                onClick = {
                    if (selectedTab != MainTab.Servers) performCyreLixTick(haptic)
                    onTabSelected(MainTab.Servers)
                }
            )
            CyreLixRailItem(
                iconRes = R.drawable.ic_nav_settings,
                selected = selectedTab == MainTab.Settings,
                contentDescription = stringResource(R.string.settings),
                scale = scale,
                onClick = {
                    if (selectedTab != MainTab.Settings) performCyreLixTick(haptic)
                    onTabSelected(MainTab.Settings)
                }
            )
        }
    }
}

@Composable
private fun CyreLixRailItem(
    iconRes: Int,
    selected: Boolean,
    contentDescription: String,
    scale: Float = 1f,
    onClick: () -> Unit
) {
    // The item box and icon scale together, so the icon always fills about 57% of the circle
    // (31/54).
    val itemSize = (54 * scale).dp
    val iconSize = (31 * scale).dp
    Box(
        modifier = Modifier
            .size(itemSize)
            .clip(CircleShape)
            .background(if (selected) NavActiveBackground else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = if (selected) {
                Color.White
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
    }
}
