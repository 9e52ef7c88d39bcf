/*
 * Adblock strength levels, each paired with the string key used to store it.
 */
package com.cyrelix.vpn.domain.model

enum class AdblockLevel(
    val serializedKey: String,
) {
    Hard("hard"),
    Medium("medium"),
    Low("low"),
    Off("off"),
    ;

    companion object {
        val DEFAULT = Medium

        /**
         * A null or unknown key falls back to Medium; for example, fromKey("strict") returns
         * Medium.
         */
        fun fromKey(key: String?): AdblockLevel =
            entries.firstOrNull { it.serializedKey == key } ?: DEFAULT

        fun fromLegacyBoolean(enabled: Boolean): AdblockLevel = if (enabled) Medium else Off
    }
}
