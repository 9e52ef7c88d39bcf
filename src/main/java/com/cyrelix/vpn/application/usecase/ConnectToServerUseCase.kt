/*
 * Decides whether a VPN connection can start and returns a ConnectionResult for every expected
 * outcome instead of throwing. execute checks, in order, the subscription, the server's existence
 * and availability, then credentials, validity and protocol, and only then asks the connection
 * manager to connect. Credentials come from a request with one refresh-based retry. Credential and
 * connect failures, other than cancellation, platform conflicts and authentication failures, are
 * sent to the error reporter on a separate background scope, so execute does not wait for the
 * report.
 */
package com.cyrelix.vpn.application.usecase

import android.util.Log

import com.cyrelix.vpn.application.port.IClientErrorReporter
import com.cyrelix.vpn.application.port.IConnectionRepository
import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.application.port.ISubscriptionGate
import com.cyrelix.vpn.application.port.IVpnConnectionManager
import com.cyrelix.vpn.application.port.IVpnServerRepository
import com.cyrelix.vpn.data.api.SamePlatformConflictException
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Use case for connecting to a VPN server
 * 
 * Flow:
 * - Checks subscription status before connecting
 * - Gets server from repository
 * - Requests credentials from backend
 * - Establishes VPN connection
 */
class ConnectToServerUseCase(
    private val serverRepository: IVpnServerRepository,
    private val connectionRepository: IConnectionRepository,
    private val connectionManager: IVpnConnectionManager,
    private val subscriptionGate: ISubscriptionGate,
    private val errorReporter: IClientErrorReporter,
    private val serverTimeProvider: IServerTimeProvider
) {
    /**
     * SupervisorJob keeps one failed report from cancelling the scope for later reports, and since
     * this scope is not the caller's, cancelling execute does not cancel a report already
     * launched.
     */
    private val reportingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private companion object {
        const val TAG = "ConnectToServer"
    }
    
    suspend fun execute(
        serverId: String,
        mode: ConnectionMode
    ): ConnectionResult {
        // Check subscription status first
        if (!subscriptionGate.hasActiveSubscription()) {
            return ConnectionResult.Failure("Active subscription required. Please purchase a plan to use CyreLix.")
        }
        
        // Get server
        val server = serverRepository.getServerById(serverId)
            ?: return ConnectionResult.Failure("Server not found")
        
        if (!server.isAvailable) {
            return ConnectionResult.Failure("Server is not available")
        }
        
        // Warm up the connection; a failure here is ignored and the credential request proceeds.
        runCatching { connectionRepository.warmUp() }

        // Request connection credentials from backend
        val credentials = try {
            requestConnectionCredentialsWithRetry(serverId)
        } catch (error: SamePlatformConflictException) {
            val msg = error.message ?: "Another device on this platform is already active."
            // The device id falls back from the active device to the current device, then to an
            // empty string, so PlatformConflict always receives a non-null id.
            val activeDeviceId = error.payload.active_device?.device_id ?: error.payload.current_device_id ?: ""
            val bucket = error.payload.platform_bucket
            val deviceClass = error.payload.active_device?.device_class ?: error.payload.current_device_class
            val resumeAt = error.payload.active_device?.last_seen_at
            return ConnectionResult.PlatformConflict(
                msg,
                activeDeviceId,
                bucket,
                deviceClass,
                resumeAt
            )
        } catch (error: Exception) {
            // CancellationException is itself an Exception, so it must be rethrown before the
            // generic handling or coroutine cancellation would turn into a reported Failure.
            if (error is CancellationException) throw error
            // A 401 reaches here only after the retry: attempt 0 gets 401, refreshCredentials
            // runs, and if that also fails with 401 or 403 the result is a session-expired Failure
            // with no error report.
            if (error.isAuthenticationFailure()) {
                return ConnectionResult.Failure("Session expired. Please sign in again.")
            }
            reportConnectionFailure(serverId, error.message ?: "Failed to get credentials", error)
            return ConnectionResult.Failure(error.message ?: "Failed to get credentials")
        }

        // Validate credentials against the time reported by the server time provider.
        val serverNowDate = serverTimeProvider.nowDate()
        // Validity is judged against the provider's time rather than the device clock, so a skewed
        // phone clock does not decide whether credentials have expired.
        if (!credentials.isValid(serverNowDate)) {
            return ConnectionResult.Failure("Invalid credentials received")
        }

        // Ensure at least one usable protocol is available.
        if (credentials.preferredProtocol == null) {
            return ConnectionResult.Failure("No valid protocol available")
        }
        
        // Establish connection
        try {
            connectionManager.connect(server, credentials, mode)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            reportConnectionFailure(serverId, error.message ?: "Connection failed", error)
            return ConnectionResult.Failure(error.message ?: "Connection failed")
        }
        
        return ConnectionResult.Success(server, credentials)
    }

    /**
     * Makes at most two calls: attempt 0 uses requestCredentials and attempt 1 uses
     * refreshCredentials. Example: an IOException on attempt 0 waits 250 ms and then refreshes,
     * and any error on attempt 1 is rethrown because shouldRetryCredentialRequest returns false
     * once attempt is above 0.
     */
    private suspend fun requestConnectionCredentialsWithRetry(serverId: String): ConnectionCredentials {
        val maxAttempts = 2
        var lastError: Exception? = null

        repeat(maxAttempts) { attempt ->
            try {
                return if (attempt == 0) {
                    connectionRepository.requestCredentials(serverId)
                } else {
                    connectionRepository.refreshCredentials(serverId)
                }
            } catch (error: Exception) {
                lastError = error
                if (!error.shouldRetryCredentialRequest(attempt)) throw error
                delay(250)
            }
        }

        // Attempt 1 always returns or throws inside the loop, so this throw only gives the
        // function an ending expression after repeat.
        throw lastError ?: IllegalStateException("Failed to obtain connection credentials")
    }

    private fun Exception.shouldRetryCredentialRequest(attempt: Int): Boolean {
        if (attempt > 0) return false
        // Only a first-attempt IOException or an HTTP 401, 408, 422 or 5xx is retried. For
        // example, a 404 or 403 is thrown at once to execute.
        return when (this) {
            is IOException -> true
            is HttpException -> code() == 401 || code() == 408 || code() == 422 || code() >= 500
            else -> false
        }
    }

    private fun Exception.isAuthenticationFailure(): Boolean {
        return this is HttpException && (code() == 401 || code() == 403)
    }

    /**
     * launch returns immediately, and a failure inside the reporter is logged under TAG rather
     * than thrown back into execute.
     */
    private fun reportConnectionFailure(serverId: String, message: String, error: Throwable) {
        reportingScope.launch {
            runCatching {
                errorReporter.reportConnectionError(serverId, message, error)
            }.onFailure { reportError ->
                Log.w(TAG, "Failed to report Android connection error for $serverId", reportError)
            }
        }
    }
}
