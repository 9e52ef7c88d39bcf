package com.cyrelix.vpn.data.api

import android.content.Context
import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.data.auth.TokenStore
import com.cyrelix.vpn.data.auth.getOrCreateDeviceId
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Интерцептор: при 401 вызывает refresh, сохраняет новые токены и повторяет запрос с новым access token
 * (POST-запрос connect не повторяется).
 */
class RefreshTokenInterceptor(
    private val context: Context,
    private val tokenStore: TokenStore,
    private val serverTimeProvider: IServerTimeProvider,
) : Interceptor {

    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code != 401) return response
        // With no stored refresh token, the 401 passes through unchanged.
        val refreshToken = runBlocking { tokenStore.getRefreshToken() } ?: return response
        // The token this request actually sent, compared under the lock to detect a refresh done
        // meanwhile.
        val usedAccessToken = request.header("Authorization")
            ?.removePrefix("Bearer ")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val refreshed = runBlocking {
            refreshMutex.withLock {
                val latestAccessToken = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
                // Another caller refreshed while this one waited for the lock, so reuse its tokens
                // instead of spending the refresh token again; the refresh token read before the
                // lock may be the one that refresh rotated out.
                if (latestAccessToken != null && latestAccessToken != usedAccessToken) {
                    RefreshResponse(access_token = latestAccessToken, refresh_token = tokenStore.getRefreshToken() ?: refreshToken)
                } else {
                    // Saved before the lock is released, so a caller waiting on it finds the new
                    // tokens instead of spending the old refresh token.
                    refreshAccessToken(ApiModule.baseUrl(context), refreshToken)
                        ?.also { tokenStore.saveTokens(it.access_token!!, it.refresh_token!!) }
                }
            }
        } ?: return response
        val newAccess = refreshed.accessTokenOrNull()
        val newRefresh = refreshed.refreshTokenOrNull(refreshToken)
        if (newAccess == null || newRefresh == null) {
            return response
        }
        // Tokens are already saved (under the lock), but a connect POST is not resent and the caller gets the 401.
        if (isNonceSensitiveConnect(request)) {
            return response
        }
        // Close the 401 before proceeding again, or its connection is not released.
        response.close()
        return chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer $newAccess")
                .build(),
        )
    }

    private fun isNonceSensitiveConnect(request: okhttp3.Request): Boolean {
        if (!request.method.equals("POST", ignoreCase = true)) return false
        val path = request.url.encodedPath
        return path.endsWith("/api/connect") || path.endsWith("/connect")
    }

    private fun refreshAccessToken(baseUrl: String, refreshToken: String): RefreshResponse? {
        // A separate client without this interceptor, so a 401 from refresh cannot recurse into
        // another refresh.
        val client = OkHttpClient.Builder()
            .addInterceptor(ServerTimeInterceptor(serverTimeProvider))
            .addInterceptor(AndroidClientHeadersInterceptor {
                runBlocking {
                    getOrCreateDeviceId(context)
                }
            })
            .build()
        val json = gson.toJson(RefreshRequest(refresh_token = refreshToken))
        val body = json.toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${baseUrl}api/auth/refresh")
            .post(body)
            .build()
        val resp = client.newCall(req).execute()
        // Any failed refresh yields null, so intercept returns the original 401.
        if (!resp.isSuccessful) {
            resp.close()
            return null
        }
        val str = resp.body?.string() ?: return null
        val parsed = gson.fromJson(str, RefreshResponse::class.java)
        val access = parsed.accessTokenOrNull() ?: return null
        val newRefresh = parsed.refreshTokenOrNull(refreshToken) ?: return null
        return RefreshResponse(access_token = access, refresh_token = newRefresh)
    }

    companion object {
        /**
         * Shared by every instance, so only one refresh runs at a time in the process.
         */
        private val refreshMutex = Mutex()
    }
}
