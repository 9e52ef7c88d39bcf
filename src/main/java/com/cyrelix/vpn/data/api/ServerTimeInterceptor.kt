/*
 * OkHttp interceptor that lets each response's Date header resync the server clock, then returns
 * the response unchanged.
 */
package com.cyrelix.vpn.data.api

import com.cyrelix.vpn.application.port.IServerTimeProvider
import okhttp3.Interceptor
import okhttp3.Response

class ServerTimeInterceptor(
    private val serverTimeProvider: IServerTimeProvider
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // A missing header arrives as null, which the provider ignores.
        serverTimeProvider.updateFromServerDateHeader(response.header("Date"))
        return response
    }
}
