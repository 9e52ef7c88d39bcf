/*
 * Lists messenger packages, the TelegramClientPackages list first, then WhatsApp, WhatsApp
 * Business, Signal, WeChat and Discord, as an ordered list and a set.
 */
package com.cyrelix.vpn.domain.model

object ProxyPinnedMessengerPackages {
    const val WHATSAPP = "com.whatsapp"
    const val WHATSAPP_BUSINESS = "com.whatsapp.w4b"
    const val SIGNAL = "org.thoughtcrime.securesms"
    const val WECHAT = "com.tencent.mm"
    const val DISCORD = "com.discord"

    val DEFAULT_LIST: List<String> = TelegramClientPackages.DEFAULT_VPN_DISALLOW_LIST +
        listOf(WHATSAPP, WHATSAPP_BUSINESS, SIGNAL, WECHAT, DISCORD)

    val DEFAULT_SET: Set<String> = DEFAULT_LIST.toSet()
}
