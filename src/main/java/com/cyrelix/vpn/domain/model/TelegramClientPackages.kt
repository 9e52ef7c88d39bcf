/*
 * Package names of Telegram client apps, gathered into the default list that
 * vpnDisallowedApplicationPackages adds when Telegram clients are to be excluded.
 */
package com.cyrelix.vpn.domain.model

object TelegramClientPackages {
    const val TELEGRAM_X = "org.thunderdog.challegram"
    const val PLUS_MESSENGER = "org.telegram.plus"
    const val PLAY_STABLE = "org.telegram.messenger"
    const val PLAY_BETA = "org.telegram.messenger.beta"
    const val NEKOGRAM = "tw.nekomimi.nekogram"
    const val NICEGRAM = "app.nicegram"

    /** Default exclusion set — 8 clients. */
    val DEFAULT_VPN_DISALLOW_LIST =
        listOf(
            PLAY_STABLE,
            PLAY_BETA,
            TELEGRAM_X,
            PLUS_MESSENGER,
            NEKOGRAM,
            NEKOX,
            NAGRAM,
            NICEGRAM,
        )

    /**
     * A const value is inlined, so the list above gets this string even though it is declared
     * later.
     */
    const val NEKOX = "nekox.messenger"

    const val NAGRAM = "xyz.nextalone.nagram"
}
