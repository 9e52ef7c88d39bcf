package com.cyrelix.vpn.ui.common

// Maps each letter to its regional indicator symbol.
internal fun isoCodeToFlag(isoCode: String): String {
    if (isoCode.length != 2) return ""
    // 127397 + 'A' (65) is U+1F1E6, regional indicator A. "US" becomes the US flag pair.
    return isoCode.uppercase()
        .map { Character.toChars(127397 + it.code).concatToString() }
        .joinToString("")
}
