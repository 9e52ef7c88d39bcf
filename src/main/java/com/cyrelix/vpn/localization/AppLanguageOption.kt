/*
 * Pairs a language tag with the label shown for that language.
 */
package com.cyrelix.vpn.localization

data class AppLanguageOption(
    val tag: String,
    val label: String
)
