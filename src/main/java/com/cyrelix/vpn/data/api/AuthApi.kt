/*
 * Declares the Retrofit endpoints for sign-in: Google native start/poll, email code, Telegram code
 * and token refresh.
 */
package com.cyrelix.vpn.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {
    /**
     * Paths have no leading slash, so they resolve under the base URL's path. Some carry an "api/"
     * prefix and others do not.
     */
    @GET("auth/google/native/start")
    suspend fun startGoogleAuth(
        @Query("locale") locale: String? = null
    ): GoogleNativeStartResponse

    @GET("auth/google/native/poll")
    suspend fun pollGoogleAuth(
        @Query("flow_id") flowId: String
    ): GoogleNativePollResponse

    @POST("auth/send-code")
    suspend fun sendCode(
        @Body body: SendCodeRequest
    ): SendCodeResponse

    @POST("api/auth/verify-code")
    suspend fun verifyCode(
        @Body body: VerifyCodeRequest
    ): VerifyCodeResponse

    @POST("auth/telegram/start")
    suspend fun sendTelegramCode(
        @Body body: TelegramStartRequest
    ): TelegramStartResponse

    /**
     * Telegram verification returns the same response type as email verification.
     */
    @POST("auth/telegram/verify")
    suspend fun verifyTelegramCode(
        @Body body: TelegramVerifyRequest
    ): VerifyCodeResponse

    @POST("api/auth/refresh")
    suspend fun refresh(
        @Body body: RefreshRequest
    ): RefreshResponse
}
