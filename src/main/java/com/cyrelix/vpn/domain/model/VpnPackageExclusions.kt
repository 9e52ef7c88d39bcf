/*
 * Builds the list of packages kept off the VPN: the app's own package first, then the Telegram
 * defaults if requested.
 */
package com.cyrelix.vpn.domain.model

fun vpnDisallowedApplicationPackages(
    appPackage: String,
    alsoExcludeTelegramClients: Boolean,
): List<String> =
    buildList {
        add(appPackage)
        if (alsoExcludeTelegramClients) {
            addAll(TelegramClientPackages.DEFAULT_VPN_DISALLOW_LIST)
        }
    }
