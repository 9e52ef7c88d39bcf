/*
 * Reports a failed connection attempt to the backend through ConnectRepository, and picks the
 * report's shape from the throwable. An HttpException with a 4xx or 5xx status becomes a
 * "ServerError" report whose context is a JSON object holding the server id, the endpoint and the
 * status. Anything else, including a null throwable, becomes a "ConnectionFailed" report with a
 * plain-text context. Both kinds carry the app's version name and an OS description.
 */
package com.cyrelix.vpn.infrastructure.repository

import android.os.Build
import com.cyrelix.vpn.BuildConfig
import com.cyrelix.vpn.application.port.IClientErrorReporter
import com.cyrelix.vpn.data.api.ClientErrorReportRequest
import com.cyrelix.vpn.data.api.ConnectRepository
import com.google.gson.Gson
import retrofit2.HttpException

class ClientErrorReporterAdapter(
    private val connectRepository: ConnectRepository
) : IClientErrorReporter {
    private val gson = Gson()

    override suspend fun reportConnectionError(
        serverId: String,
        message: String,
        throwable: Throwable?
    ) {
        val httpError = throwable as? HttpException
        // The range is inclusive: 400 and 599 both take the ServerError branch, while an
        // HttpException with status 304 falls through to ConnectionFailed.
        val request = if (httpError != null && httpError.code() in 400..599) {
            ClientErrorReportRequest(
                error_type = "ServerError",
                message = message,
                context = gson.toJson(
                    mapOf(
                        "server_id" to serverId,
                        "endpoint" to "/api/connect",
                        "http_status" to httpError.code()
                    )
                ),
                stack_trace = httpError.stackTraceToString(),
                client_version = BuildConfig.VERSION_NAME,
                os_version = buildOsVersion()
            )
        } else {
            ClientErrorReportRequest(
                error_type = "ConnectionFailed",
                message = message,
                context = "serverId=$serverId",
                stack_trace = throwable?.stackTraceToString(),
                client_version = BuildConfig.VERSION_NAME,
                os_version = buildOsVersion()
            )
        }
        // Nothing here catches exceptions, so a failure in the reporting call propagates to the
        // caller.
        connectRepository.reportClientError(request)
    }

    private fun buildOsVersion(): String {
        // Produces text such as "Android 14 (SDK 34)".
        return "Android ${Build.VERSION.RELEASE_OR_CODENAME} (SDK ${Build.VERSION.SDK_INT})"
    }
}
