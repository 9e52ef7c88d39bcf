package com.cyrelix.vpn.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.cyrelix.vpn.application.port.ISecureTokenStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.tokenDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_tokens")

private val accessTokenKey = stringPreferencesKey("access_token")
private val refreshTokenKey = stringPreferencesKey("refresh_token")

/**
 * The access and refresh tokens of the signed-in session.
 */
class TokenStore(private val context: Context) : ISecureTokenStorage {
    override val accessToken: Flow<String?> = context.tokenDataStore.data.map { it[accessTokenKey] }

    override suspend fun getAccessToken(): String? = accessToken.first()

    override suspend fun getRefreshToken(): String? = context.tokenDataStore.data.first()[refreshTokenKey]

    // Both tokens are written in one edit, so a reader never sees a new access token with an old
    // refresh token.
    override suspend fun saveTokens(accessToken: String, refreshToken: String) {
        context.tokenDataStore.edit { prefs ->
            prefs[accessTokenKey] = accessToken
            prefs[refreshTokenKey] = refreshToken
        }
    }

    override suspend fun clear() {
        context.tokenDataStore.edit { it.clear() }
    }
}
