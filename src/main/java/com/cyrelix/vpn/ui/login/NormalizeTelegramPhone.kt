package com.cyrelix.vpn.ui.login

import com.cyrelix.vpn.localization.AppLocaleManager
import com.cyrelix.vpn.ui.common.PhoneCountries

/**
 * Turns what the user typed into "+<dial code><national digits>": a leading '+' names the country,
 * otherwise the default country of the app's language (device region first) is taken. Input
 * without digits gives "", which the send step reports as a missing phone.
 */
internal fun normalizeTelegramPhone(raw: String): String {
    val fallback = PhoneCountries.defaultForLanguage(AppLocaleManager.currentLanguageTag())
    val parsed = PhoneCountries.parseInput(raw, fallback)
    if (parsed.nationalDigits.isEmpty()) return ""
    return PhoneCountries.composeFullNumber(parsed.country, parsed.nationalDigits)
}
