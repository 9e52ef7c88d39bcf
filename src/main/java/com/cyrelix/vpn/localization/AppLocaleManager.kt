/*
 * Maps stored or device language tags onto a fixed set of supported languages, and applies the
 * chosen language through AppCompat's per-app locale setting. Every tag passes through
 * normalizeLanguageTag first. As a result, applyLanguage and currentLanguageTag only ever work
 * with the codes listed in supportedLanguages.
 */
package com.cyrelix.vpn.localization

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import java.util.Locale

object AppLocaleManager {
    const val SYSTEM_LANGUAGE_TAG = ""

    /**
     * The first entry stands for following the system language. The others are one language code
     * each.
     */
    val supportedLanguages = listOf(
        AppLanguageOption(SYSTEM_LANGUAGE_TAG, "System"),
        AppLanguageOption("en", "English"),
        AppLanguageOption("ru", "Русский"),
        AppLanguageOption("es", "Español"),
        AppLanguageOption("fr", "Français"),
        AppLanguageOption("pt", "Português"),
        AppLanguageOption("zh", "中文"),
        AppLanguageOption("hi", "हिन्दी"),
        AppLanguageOption("id", "Bahasa Indonesia"),
        AppLanguageOption("ar", "العربية"),
        AppLanguageOption("et", "Eesti"),
        AppLanguageOption("bn", "বাংলা")
    )

    fun normalizeLanguageTag(tag: String?): String {
        // Trims and lowercases the tag first, so null, surrounding spaces and letter case make no
        // difference.
        val normalized = tag?.trim()?.lowercase().orEmpty()
        if (normalized.isBlank()) return SYSTEM_LANGUAGE_TAG
        // Matches by prefix, which drops any region or script part: "pt-BR" becomes "pt" and
        // "zh-Hant-TW" becomes "zh". An unsupported tag such as "de-DE" falls back to "en".
        return when {
            normalized.startsWith("en") -> "en"
            normalized.startsWith("ru") -> "ru"
            normalized.startsWith("es") -> "es"
            normalized.startsWith("fr") -> "fr"
            normalized.startsWith("pt") -> "pt"
            normalized.startsWith("zh") -> "zh"
            normalized.startsWith("hi") -> "hi"
            normalized.startsWith("id") -> "id"
            normalized.startsWith("ar") -> "ar"
            normalized.startsWith("et") -> "et"
            normalized.startsWith("bn") -> "bn"
            else -> "en"
        }
    }

    fun applyLanguage(tag: String?) {
        val normalized = normalizeLanguageTag(tag)
        // A blank result means the system choice. An empty locale list makes AppCompat follow the
        // device locales again.
        val locales = if (normalized.isBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(normalized)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    fun currentLanguageTag(): String {
        val applicationLocales = AppCompatDelegate.getApplicationLocales()
        // Only the first app locale is read. When no app locale is set, the device default locale
        // is used instead.
        val applicationLocale = if (applicationLocales.isEmpty()) null else applicationLocales[0]?.toLanguageTag()
        val fallback = Locale.getDefault().toLanguageTag()
        // Never returns the system choice. For example, with no app locale and a device default of
        // "fr-CA", the result is "fr".
        return normalizeLanguageTag(applicationLocale ?: fallback).ifBlank { "en" }
    }
}
