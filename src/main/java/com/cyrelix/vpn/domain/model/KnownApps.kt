/*
 * Holds a fixed catalog of apps, each pairing an Android package name with a display name, an
 * AppCategory, a recommended AppRouting of PROXY or BYPASS, and a note string such as
 * note_geo_restricted. The list is built once, in the order written, and byPackage indexes the
 * same entries by package name so a caller can look up one app directly.
 * ProxyDefaultBypassPackages filters this catalog for BYPASS entries to seed its default bypass
 * list, so changing an entry's routing here also changes that default.
 */
package com.cyrelix.vpn.domain.model

/**
 * As a Kotlin object this is one shared instance. Its properties are initialised on first access,
 * in declaration order, and do not change afterwards.
 */
object KnownApps {
    /**
     * Only the entry order and the section comments group the apps by category; nothing checks or
     * sorts that grouping. In the shown entries every finance and utility app is BYPASS and both
     * AI apps are PROXY, while streaming, social and messaging mix the two. Package names must
     * stay unique: byPackage keeps only one entry for a repeated name, and
     * ProxyDefaultBypassPackages would list it once. Display names are shown as written, including
     * Cyrillic ones. The note argument reuses a small set of strings across many entries.
     */
    val all = listOf(
        // Streaming
        KnownApp(
            "com.netflix.mediaclient", "Netflix",
            AppCategory.STREAMING, AppRouting.PROXY,
            "note_geo_restricted"
        ),
        KnownApp(
            "com.google.android.youtube", "YouTube",
            AppCategory.STREAMING, AppRouting.PROXY,
            "note_geo_restricted"
        ),
        KnownApp(
            "com.spotify.music", "Spotify",
            AppCategory.STREAMING, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.amazon.avod.thirdpartyclient", "Prime Video",
            AppCategory.STREAMING, AppRouting.PROXY,
            "note_geo_restricted"
        ),
        KnownApp(
            "tv.twitch.android.app", "Twitch",
            AppCategory.STREAMING, AppRouting.PROXY,
            "note_geo_restricted"
        ),
        KnownApp(
            "com.disney.disneyplus", "Disney+",
            AppCategory.STREAMING, AppRouting.PROXY,
            "note_geo_restricted"
        ),
        KnownApp(
            "com.apple.android.music", "Apple Music",
            AppCategory.STREAMING, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "ru.kinopoisk", "Кинопоиск",
            AppCategory.STREAMING, AppRouting.BYPASS,
            "note_ru_service"
        ),
        KnownApp(
            "ru.ok.android", "Одноклассники",
            AppCategory.STREAMING, AppRouting.BYPASS,
            "note_ru_service"
        ),

        // Social Media
        KnownApp(
            "com.instagram.android", "Instagram",
            AppCategory.SOCIAL, AppRouting.PROXY,
            "note_blocked_ru"
        ),
        KnownApp(
            "com.twitter.android", "X (Twitter)",
            AppCategory.SOCIAL, AppRouting.PROXY,
            "note_blocked_ru"
        ),
        KnownApp(
            "com.facebook.katana", "Facebook",
            AppCategory.SOCIAL, AppRouting.PROXY,
            "note_blocked_ru"
        ),
        KnownApp(
            "com.facebook.lite", "Facebook Lite",
            AppCategory.SOCIAL, AppRouting.PROXY,
            "note_blocked_ru"
        ),
        KnownApp(
            "com.zhiliaoapp.musically", "TikTok",
            AppCategory.SOCIAL, AppRouting.PROXY,
            "note_blocked_regions"
        ),
        KnownApp(
            "com.reddit.frontpage", "Reddit",
            AppCategory.SOCIAL, AppRouting.PROXY,
            "note_blocked_regions"
        ),
        KnownApp(
            "com.pinterest", "Pinterest",
            AppCategory.SOCIAL, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.linkedin.android", "LinkedIn",
            AppCategory.SOCIAL, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.vkontakte.android", "ВКонтакте",
            AppCategory.SOCIAL, AppRouting.BYPASS,
            "note_ru_service"
        ),

        // Messaging
        KnownApp(
            "org.telegram.messenger", "Telegram",
            AppCategory.MESSAGING, AppRouting.PROXY,
            "note_telegram_endless_connecting"
        ),
        KnownApp(
            "com.whatsapp", "WhatsApp",
            AppCategory.MESSAGING, AppRouting.PROXY,
            "note_whatsapp_connection"
        ),
        KnownApp(
            "org.thoughtcrime.securesms", "Signal",
            AppCategory.MESSAGING, AppRouting.PROXY,
            "note_blocked_regions"
        ),
        KnownApp(
            "com.discord", "Discord",
            AppCategory.MESSAGING, AppRouting.PROXY,
            "note_blocked_ru"
        ),
        KnownApp(
            "com.viber.voip", "Viber",
            AppCategory.MESSAGING, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.skype.raider", "Skype",
            AppCategory.MESSAGING, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),

        // AI
        KnownApp(
            "com.openai.chatgpt", "ChatGPT",
            AppCategory.AI, AppRouting.PROXY,
            "note_blocked_regions"
        ),
        KnownApp(
            "com.google.android.apps.bard", "Gemini",
            AppCategory.AI, AppRouting.PROXY,
            "note_blocked_regions"
        ),

        // Finance
        KnownApp(
            "ru.sberbank.android.main", "СберБанк Онлайн",
            AppCategory.FINANCE, AppRouting.BYPASS,
            "note_banking_vpn_block"
        ),
        KnownApp(
            "ru.vtb24.mobilebanking.android", "ВТБ Онлайн",
            AppCategory.FINANCE, AppRouting.BYPASS,
            "note_banking_vpn_block"
        ),
        KnownApp(
            "ru.tinkoff.banking", "Т-Банк",
            AppCategory.FINANCE, AppRouting.BYPASS,
            "note_banking_vpn_block"
        ),
        KnownApp(
            "ru.alfabank.mobile.android", "Альфа-Банк",
            AppCategory.FINANCE, AppRouting.BYPASS,
            "note_banking_vpn_block"
        ),
        KnownApp(
            "ru.raiffeisennews.android", "Райффайзен",
            AppCategory.FINANCE, AppRouting.BYPASS,
            "note_banking_vpn_block"
        ),
        KnownApp(
            "ru.gazprombank.android", "Газпромбанк",
            AppCategory.FINANCE, AppRouting.BYPASS,
            "note_banking_vpn_block"
        ),
        KnownApp(
            "com.paypal.android.p2pmobile", "PayPal",
            AppCategory.FINANCE, AppRouting.BYPASS,
            "note_banking_vpn_block"
        ),

        // Utility
        KnownApp(
            "com.google.android.apps.maps", "Google Maps",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.android.vending", "Google Play Store",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.google.android.gms", "Google Play services",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "ru.yandex.yandexmaps", "Яндекс.Карты",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_ru_service"
        ),
        KnownApp(
            "ru.yandex.taxi", "Яндекс Go",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_ru_service"
        ),
        KnownApp(
            "ru.yandex.market", "Яндекс.Маркет",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_ru_service"
        ),
        KnownApp(
            "com.google.android.gm", "Gmail",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.google.android.apps.photos", "Google Photos",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.google.android.apps.docs", "Google Docs",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_works_without_vpn"
        ),
        KnownApp(
            "com.google.android.keep", "Google Keep",
            AppCategory.UTILITY, AppRouting.BYPASS,
            "note_works_without_vpn"
        )
    )

    /**
     * associateBy keeps the order of all and, if a key repeats, the last entry with that key. all
     * must already be initialised when this runs, and its earlier declaration ensures that.
     * Example: byPackage["com.whatsapp"] gives the WhatsApp entry with PROXY, and
     * byPackage["ru.tinkoff.banking"] gives a BYPASS entry. A package absent from the catalog,
     * such as "com.tencent.mm", gives null, so callers must handle that case.
     */
    val byPackage = all.associateBy { it.packageName }
}
