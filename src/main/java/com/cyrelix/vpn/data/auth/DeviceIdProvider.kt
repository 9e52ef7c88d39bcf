/*
 * Returns a device id kept in a preferences DataStore. When no id is stored, it builds one from
 * the detected platform's prefix and a random UUID. Otherwise it passes the stored id through
 * normalizeDeviceId and saves the result if it differs.
 */
package com.cyrelix.vpn.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first

private val Context.deviceIdStore: DataStore<Preferences> by preferencesDataStore(name = "device")
private val deviceIdKey = stringPreferencesKey("device_id")

suspend fun getOrCreateDeviceId(context: Context): String {
    val profile = AndroidFormFactorDetector(context).detect()
    val current = context.deviceIdStore.data.first()[deviceIdKey]
    if (current.isNullOrBlank()) {
        val created = "${profile.deviceIdPrefix}${UUID.randomUUID()}"
        context.deviceIdStore.edit { it[deviceIdKey] = created }
        return created
    }

    val normalized = normalizeDeviceId(current, profile)
    // Only a changed id is written back, so trimmed whitespace or an added prefix is persisted
    // once and later reads find it unchanged.
    if (normalized != current) {
        context.deviceIdStore.edit { it[deviceIdKey] = normalized }
    }
    return normalized
}

// Ids without a known platform prefix get the current platform's prefix.
private fun normalizeDeviceId(existing: String, profile: AndroidPlatformProfile): String {
    val trimmed = existing.trim()
    if (trimmed.isBlank()) return "${profile.deviceIdPrefix}${UUID.randomUUID()}"

    val inferred = platformProfileFromDeviceId(trimmed)
    // An id that already carries a known prefix is kept. For example, "androidtv-abc" is returned
    // as is even when detect() reports Mobile.
    if (trimmed.startsWith(inferred.deviceIdPrefix)) return trimmed

    return "${profile.deviceIdPrefix}$trimmed"
}
