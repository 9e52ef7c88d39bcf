package com.cyrelix.vpn.application.port

import kotlinx.coroutines.flow.Flow

/**
 * Holds the access and refresh tokens of the signed-in session.
 */
interface ISecureTokenStorage {
    val accessToken: Flow<String?>

    suspend fun getAccessToken(): String?

    suspend fun getRefreshToken(): String?

    suspend fun saveTokens(accessToken: String, refreshToken: String)

    suspend fun clear()
}
