/*
 * Combines RU_AND_LOCAL_APPS with the BYPASS entries of KnownApps.all, removes duplicates, and
 * exposes the result both as an ordered list and as a set for membership checks.
 */
package com.cyrelix.vpn.domain.model

/** Default packages that bypass the VPN: local apps plus known apps recommended for bypass. */
object ProxyDefaultBypassPackages {

    /** Приложения из РФ / локальные сервисы — без VPN по умолчанию. */
    val RU_AND_LOCAL_APPS = listOf(
        "com.vkontakte.android",
        "ru.ok.android",
        "ru.mail.mailapp",
        "ru.mail.cloud",
        "ru.mail.news",
        "ru.mail.my",
        "ru.yandex.searchplugin",
        "ru.yandex.browser",
        "ru.yandex.yandexmaps",
        "ru.yandex.mobile.navigator",
        "ru.yandex.taxi",
        "ru.yandex.market",
        "ru.yandex.mail",
        "ru.yandex.disk",
        "ru.yandex.music",
        "ru.yandex.metro",
        "ru.yandex.weatherplugin",
        "ru.kinopoisk",
        "ru.sberbank.android",
        "ru.sberbank.android.main",
        "ru.vtb24.mobilebanking.android",
        "ru.tinkoff.banking",
        "ru.alfabank.mobile.android",
        "ru.gazprombank.android",
        "ru.raiffeisennews.android",
        "ru.rosbank.android",
        "ru.pochtabank.mobile",
        "ru.mts.money",
        "ru.mirpay",
        "ru.ozon.app.android",
        "ru.wildberries",
        "com.wildberries.ru",
        "com.avito.android",
        "ru.auto.ara",
        "ru.dodopizza.app",
        "ru.deliveryclub",
        "com.gettaxi.android",
        "ru.citilink",
        "ru.gosuslugi",
        "ru.mos.app",
        "ru.mosgorpass",
        "ru.mosmetro.mobile",
        "ru.mts.mymts",
        "com.my.mts",
        "ru.megafon.mlk",
        "ru.beeline.services",
        "com.tele2.mytele2"
    )

    /**
     * The hand-kept list comes first, and distinct keeps the first occurrence, so an overlapping
     * package stays at its RU_AND_LOCAL_APPS position. Example: ru.kinopoisk appears in both
     * sources but is kept once, near the front. com.spotify.music, found only in KnownApps, is
     * appended after the hand-kept list. PROXY entries such as com.instagram.android are never
     * added.
     */
    val DEFAULT_LIST: List<String> =
        (RU_AND_LOCAL_APPS + KnownApps.all
            .filter { it.recommendedRouting == AppRouting.BYPASS }
            .map { it.packageName })
            .distinct()

    /**
     * Holds the same packages as DEFAULT_LIST. It must be declared after that list because
     * initialisers run in declaration order.
     */
    val DEFAULT_SET: Set<String> = DEFAULT_LIST.toSet()
}
