/*
 * Attaches the stored access token as a Bearer Authorization header.
 */
package com.cyrelix.vpn.data.api

import com.cyrelix.vpn.data.auth.TokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenStore: TokenStore
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Proceed without a token if it can't be read
        val token = try {
            // runBlocking stalls the OkHttp thread until the suspend token read finishes.
            runBlocking { tokenStore.getAccessToken() }
        } catch (e: Exception) {
            null
        }
        // A blank token also sends the request unchanged.
        val request = if (!token.isNullOrBlank()) {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        return chain.proceed(request)
    }
}
