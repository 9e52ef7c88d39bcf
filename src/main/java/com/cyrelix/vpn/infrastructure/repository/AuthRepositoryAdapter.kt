/*
 * Implements the authentication port on top of AuthApi by building request objects from the
 * caller's arguments and mapping API responses to port results. Email and Telegram sign-in both
 * take two steps. A send call returns a resend cooldown in seconds, and a verify call must then
 * return non-blank access and refresh tokens or it throws. Google sign-in starts a flow that
 * returns a URL, a flow id and a poll interval, and the caller polls with that flow id.
 * setAuthToken keeps a token in this instance's memory.
 */
package com.cyrelix.vpn.infrastructure.repository

import com.cyrelix.vpn.application.port.AuthResult
import com.cyrelix.vpn.application.port.GoogleAuthPollResult
import com.cyrelix.vpn.application.port.GoogleAuthStartResult
import com.cyrelix.vpn.application.port.IAuthenticationRepository
import com.cyrelix.vpn.data.api.AuthApi
import com.cyrelix.vpn.data.api.SendCodeRequest
import com.cyrelix.vpn.data.api.TelegramStartRequest
import com.cyrelix.vpn.data.api.TelegramVerifyRequest
import com.cyrelix.vpn.data.api.VerifyCodeRequest

class AuthRepositoryAdapter(
    private val authApi: AuthApi
) : IAuthenticationRepository {
    private var currentToken: String? = null

    override suspend fun sendCode(email: String, preferredLanguage: String?): Long {
        val response = authApi.sendCode(SendCodeRequest(email = email, preferred_language = preferredLanguage))
        // A null or negative cooldown falls back to 60 seconds, but zero is kept: -5 gives 60 and
        // 0 gives 0.
        return response.resend_cooldown_seconds?.takeIf { it >= 0 } ?: 60
    }

    override suspend fun verifyCode(email: String, code: String, deviceId: String?): AuthResult {
        val response = authApi.verifyCode(
            VerifyCodeRequest(email = email, code = code, device_id = deviceId)
        )
        // A null result from accessTokenOrNull aborts sign-in with IllegalStateException, so an
        // AuthResult is never built without an access token.
        val accessToken = response.accessTokenOrNull()
            ?: throw IllegalStateException("Authentication failed: access token missing in API response")
        // A null, empty or whitespace-only refresh token counts as missing and also throws.
        val refreshToken = response.refresh_token
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Authentication failed: refresh token missing in API response")
        return AuthResult(
            accessToken = accessToken,
            refreshToken = refreshToken
        )
    }

    override suspend fun startGoogleAuth(preferredLanguage: String?): GoogleAuthStartResult {
        val response = authApi.startGoogleAuth(locale = preferredLanguage)
        // The poll interval must be positive: null, 0 or -200 all become 1500 ms, while 800 is
        // kept.
        return GoogleAuthStartResult(
            url = response.url,
            flowId = response.flow_id,
            pollIntervalMs = response.poll_interval_ms?.takeIf { it > 0 } ?: 1500,
        )
    }

    override suspend fun pollGoogleAuth(flowId: String): GoogleAuthPollResult {
        val response = authApi.pollGoogleAuth(flowId = flowId)
        // Only a status equal to "pending", ignoring case, sets isPending, so "PENDING" does too.
        // Tokens, email and error code are passed through as received and may be null, which
        // leaves it to the caller to tell success from failure.
        return GoogleAuthPollResult(
            isPending = response.status.equals("pending", ignoreCase = true),
            accessToken = response.access_token,
            refreshToken = response.refresh_token,
            email = response.email,
            errorCode = response.error_code,
        )
    }

    override suspend fun sendTelegramCode(phone: String, preferredLanguage: String?): Long {
        val response = authApi.sendTelegramCode(
            TelegramStartRequest(phone = phone, preferred_language = preferredLanguage)
        )
        // Applies the same cooldown rule as sendCode: a missing or negative value becomes 60
        // seconds.
        return response.resend_cooldown_seconds?.takeIf { it >= 0 } ?: 60
    }

    override suspend fun verifyTelegramCode(phone: String, code: String, deviceId: String?): AuthResult {
        val response = authApi.verifyTelegramCode(
            TelegramVerifyRequest(phone = phone, code = code, device_id = deviceId)
        )
        // Applies the same token checks as verifyCode, so a missing access token or a blank
        // refresh token throws.
        val accessToken = response.accessTokenOrNull()
            ?: throw IllegalStateException("Authentication failed: access token missing in API response")
        val refreshToken = response.refresh_token
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Authentication failed: refresh token missing in API response")
        return AuthResult(accessToken = accessToken, refreshToken = refreshToken)
    }

    override fun setAuthToken(token: String?) {
        // Replaces any earlier token; passing null clears it.
        currentToken = token
    }
}
