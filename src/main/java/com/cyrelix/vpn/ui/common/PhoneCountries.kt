/*
 * Holds a fixed table of phone countries and converts between raw phone text and a country plus
 * national digits. parseInput detects a leading dial code by scanning a longest-first copy of the
 * table. composeFullNumber joins a dial code and digits. Both cap the digits at the country's
 * group-size sum. defaultForLanguage picks a starting country from the device locale or a language
 * tag.
 */
package com.cyrelix.vpn.ui.common

import java.util.Locale

object PhoneCountries {
    /**
     * RU is listed before KZ, so the shared +7 prefix resolves to RU in parseInput.
     */
    val all = listOf(
        PhoneCountry("US", "United States", "+1", listOf(3, 3, 4)),
        PhoneCountry("GB", "United Kingdom", "+44", listOf(4, 3, 4)),
        PhoneCountry("RU", "Россия", "+7", listOf(3, 3, 2, 2)),
        PhoneCountry("KZ", "Kazakhstan", "+7", listOf(3, 3, 2, 2)),
        PhoneCountry("ES", "España", "+34", listOf(3, 3, 3)),
        PhoneCountry("FR", "France", "+33", listOf(1, 2, 2, 2, 2)),
        PhoneCountry("PT", "Portugal", "+351", listOf(3, 3, 3)),
        PhoneCountry("BR", "Brasil", "+55", listOf(2, 5, 4)),
        PhoneCountry("CN", "中国", "+86", listOf(3, 4, 4)),
        PhoneCountry("IN", "India", "+91", listOf(5, 5)),
        PhoneCountry("ID", "Indonesia", "+62", listOf(3, 3, 4, 3)),
        PhoneCountry("SA", "Saudi Arabia", "+966", listOf(2, 3, 4)),
        PhoneCountry("AE", "United Arab Emirates", "+971", listOf(2, 3, 4)),
        PhoneCountry("EE", "Eesti", "+372", listOf(4, 4)),
        PhoneCountry("BD", "বাংলাদেশ", "+880", listOf(4, 6)),
        PhoneCountry("DE", "Deutschland", "+49", listOf(3, 3, 4, 3)),
        PhoneCountry("NL", "Nederland", "+31", listOf(2, 3, 4)),
        PhoneCountry("BE", "Belgique", "+32", listOf(3, 2, 2, 2)),
        PhoneCountry("UA", "Україна", "+380", listOf(2, 3, 2, 2)),
        PhoneCountry("TR", "Türkiye", "+90", listOf(3, 3, 4)),
        PhoneCountry("IT", "Italia", "+39", listOf(3, 3, 4)),
        PhoneCountry("PL", "Polska", "+48", listOf(3, 3, 3)),
        PhoneCountry("JP", "日本", "+81", listOf(2, 4, 4)),
        PhoneCountry("KR", "대한민국", "+82", listOf(2, 4, 4)),
    )

    /**
     * Longer dial codes come first, so a longer code wins over a shorter one it begins with; the
     * stable sort keeps table order among codes of equal length.
     */
    private val sortedByDialLength = all.sortedByDescending { it.dialDigits.length }

    fun byIso(isoCode: String?): PhoneCountry? =
        all.firstOrNull { it.isoCode.equals(isoCode, ignoreCase = true) }

    fun defaultForLanguage(languageTag: String): PhoneCountry {
        val deviceCountry = Locale.getDefault().country
        // The device country wins when it is listed; otherwise the tag's primary subtag decides,
        // e.g. "pt-BR" gives PT and any unlisted language gives US.
        byIso(deviceCountry)?.let { return it }

        return when (languageTag.substringBefore('-')) {
            "ru" -> requireCountry("RU")
            "es" -> requireCountry("ES")
            "fr" -> requireCountry("FR")
            "pt" -> requireCountry("PT")
            "zh" -> requireCountry("CN")
            "hi" -> requireCountry("IN")
            "ar" -> requireCountry("SA")
            "id" -> requireCountry("ID")
            "bn" -> requireCountry("BD")
            "et" -> requireCountry("EE")
            else -> requireCountry("US")
        }
    }

    fun parseInput(raw: String, fallbackCountry: PhoneCountry): ParsedPhoneInput {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            return ParsedPhoneInput(fallbackCountry, "")
        }

        // Spaces, brackets and dashes are dropped; input with no digits keeps the fallback with
        // empty digits.
        val digits = trimmed.filter { it.isDigit() }
        if (digits.isBlank()) {
            return ParsedPhoneInput(fallbackCountry, "")
        }

        // Only a leading + triggers detection, e.g. "+44 7911 123456" gives GB and "7911123456";
        // with no match the fallback keeps all digits, so "+999 123" under US gives "999123".
        if (trimmed.startsWith("+")) {
            val matchedCountry = sortedByDialLength.firstOrNull { country ->
                digits.startsWith(country.dialDigits)
            } ?: fallbackCountry

            val nationalDigits = digits
                .removePrefix(matchedCountry.dialDigits)
                .take(matchedCountry.maxNationalDigits)

            return ParsedPhoneInput(matchedCountry, nationalDigits)
        }

        // Without +, every digit counts as national, e.g. "212-555-0199-77" under US keeps the
        // first 10, "2125550199".
        return ParsedPhoneInput(fallbackCountry, digits.take(fallbackCountry.maxNationalDigits))
    }

    /**
     * Non-digits are dropped, e.g. GB with "7911 123456" gives "+447911123456".
     */
    fun composeFullNumber(country: PhoneCountry, nationalDigits: String): String {
        val sanitizedDigits = nationalDigits.filter { it.isDigit() }.take(country.maxNationalDigits)
        return country.dialCode + sanitizedDigits
    }

    /**
     * Throws IllegalStateException when the code is not in the table.
     */
    private fun requireCountry(isoCode: String): PhoneCountry =
        checkNotNull(byIso(isoCode)) { "Phone country $isoCode is not configured" }
}
