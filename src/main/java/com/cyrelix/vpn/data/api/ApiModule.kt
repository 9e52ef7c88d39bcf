/*
 * Builds the networking stack: a base URL from build config, an OkHttp client with a fixed
 * interceptor chain, and a Retrofit instance that creates the API interfaces. The caller passes
 * baseUrl's result into createRetrofit along with the client.
 */
package com.cyrelix.vpn.data.api

import android.content.Context
import com.cyrelix.vpn.BuildConfig
import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.data.auth.TokenStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiModule {
    private const val DEFAULT_BASE_URL = "https://vpn-api.example/"

    fun baseUrl(context: Context): String {
        // A blank build-config value falls back to the default host.
        val base = BuildConfig.API_BASE_URL.ifBlank { DEFAULT_BASE_URL }
        return base.trimEnd('/') + "/"
    }

    fun createOkHttpClient(
        context: Context,
        tokenStore: TokenStore,
        serverTimeProvider: IServerTimeProvider,
        deviceIdProvider: () -> String?
    ): OkHttpClient {
        baseUrl(context)
        // Application interceptors run in the order added. AuthInterceptor attaches the bearer
        // token after the client headers are set, and RefreshTokenInterceptor runs last, seeing
        // the fully built request.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(ServerTimeInterceptor(serverTimeProvider))
            .addInterceptor(AndroidClientHeadersInterceptor(deviceIdProvider))
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(RefreshTokenInterceptor(context, tokenStore, serverTimeProvider))
            .build()
    }

    fun createRetrofit(okHttpClient: OkHttpClient, baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun createAuthApi(retrofit: Retrofit): AuthApi = retrofit.create(AuthApi::class.java)

    fun createMeApi(retrofit: Retrofit): MeApi = retrofit.create(MeApi::class.java)
}
