/*
 * Runs an Android foreground service that starts a local sing-box proxy for one chosen server and
 * publishes its progress through the connection manager's state. A connect intent records the
 * server id, shows a "connecting" notification and launches establishConnection on the service
 * scope. That path checks readiness, loads the server, fetches credentials with at most one retry,
 * starts the proxy on the IO dispatcher, probes the local port, switches the notification to
 * "connected" and then hands off to a monitor coroutine. Most failures go through handleFailure,
 * which sets Failed, reports the error under a time limit and stops the proxy and the service.
 * Disconnect and unrecognised intents instead stop everything and set Idle.
 */
package com.cyrelix.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.MainActivity
import com.cyrelix.vpn.R
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.infrastructure.singbox.SingBoxRuntimeSupport
import com.cyrelix.vpn.infrastructure.vpn.AndroidVpnConnectionManager

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import retrofit2.HttpException

class CyreLixProxyService : Service() {
    companion object {
        private const val CHANNEL_ID = "cyrelix_proxy"
        private const val NOTIFICATION_ID = 2
        const val ACTION_CONNECT = "com.cyrelix.vpn.PROXY_CONNECT"
        const val ACTION_DISCONNECT = "com.cyrelix.vpn.PROXY_DISCONNECT"
        const val EXTRA_SERVER_ID = "server_id"
    }

    /**
     * Catches exceptions that escape coroutines launched directly in scope and reports them
     * through handleFailure in a new coroutine. The SupervisorJob keeps one failing child from
     * cancelling the scope or its siblings. The id falls back to "unknown" when no connect request
     * has set one.
     */
    private val serviceErrorHandler = CoroutineExceptionHandler { _, throwable ->
        val serverId = activeServerId ?: "unknown"
        scope.launch {
            handleFailure(serverId, throwable.message ?: "Failed to start proxy service", throwable)
        }
    }
    /**
     * Main.immediate runs a launch started from the main thread without first dispatching it.
     * Blocking work is moved off the main thread with withContext(Dispatchers.IO).
     */
    internal val scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob() + serviceErrorHandler)

    /**
     * Holds the coroutine running monitorSingBoxLoop. Every stop helper cancels and clears it, and
     * monitorSingBox replaces it.
     */
    private var monitorJob: Job? = null
    /** The running connect request; a disconnect or a newer connect cancels it. */
    private var connectJob: Job? = null
    /**
     * Set by each connect request and used as the fallback id when an error escapes to the
     * exception handler.
     */
    internal var activeServerId: String? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it. A connect intent with a missing or blank server id stops the service as idle.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            when (intent?.action) {
                ACTION_CONNECT -> {
                    val serverId = intent.getStringExtra(EXTRA_SERVER_ID)
                    if (serverId.isNullOrBlank()) {
                        stopWithIdle()
                        return START_NOT_STICKY
                    }
                    activeServerId = serverId
                    startForeground(NOTIFICATION_ID, createNotification(connected = false))
                    // Cancelling the earlier job first means only the newest request proceeds. The
                    // old one sees CancellationException at its next suspension point, and the
                    // catch blocks rethrow it.
                    connectJob?.cancel()
                    connectJob = scope.launch { establishConnection(serverId) }
                }

                else -> {
                    // A null intent or any other action is treated as a stop request. Only the
                    // disconnect path also cancels the in-flight connect job.
                    if (intent?.action == ACTION_DISCONNECT) {
                        disconnect()
                    } else {
                        stopWithIdle()
                    }
                }
            }
        } catch (throwable: Throwable) {
            // A synchronous throw, for example from startForeground, becomes a failure report. The
            // id is taken from activeServerId, then from the intent extra, then falls back to
            // "unknown".
            scope.launch {
                val serverId = activeServerId ?: intent?.getStringExtra(EXTRA_SERVER_ID) ?: "unknown"
                handleFailure(serverId, throwable.message ?: "Failed to start proxy service", throwable)
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * This is null if the application object is not CyreLixApplication. The dependent getters
     * then also yield null, and state updates are skipped.
     */
    private val container
        get() = (applicationContext as? CyreLixApplication)?.container

    /**
     * Null when the container's manager is another type, so every setState call through it is
     * skipped.
     */
    private val connectionManager
        get() = container?.vpnConnectionManager as? AndroidVpnConnectionManager

    private val errorReporter
        get() = container?.clientErrorReporter

    private suspend fun establishConnection(serverId: String) {
        val currentContainer = container
        if (currentContainer == null) {
            handleFailure(serverId, "App not ready")
            return
        }

        // Any non-null compatibility message aborts the connection and is used as the failure
        // text.
        SingBoxRuntimeSupport.compatibilityErrorOrNull()?.let { compatibilityError ->
            handleFailure(serverId, compatibilityError)
            return
        }

        connectionManager?.setState(VpnConnectionState.Preparing)

        val server = withContext(Dispatchers.IO) {
            currentContainer.vpnServerRepository.getServerById(serverId)
        }
        if (server == null) {
            handleFailure(serverId, "Server not found")
            return
        }

        val credentials = try {
            requestConnectionCredentialsWithRetry(
                container = currentContainer,
                serverId = serverId
            )
        } catch (error: Exception) {
            // Rethrowing keeps a superseded or disconnected request from being reported as a
            // failure.
            if (error is CancellationException) throw error
            // HTTP 401 or 403 is shown as an expired session and skips the error report. For
            // example, a 401 on the first attempt is retried once with a refresh, and a second 401
            // ends up here.
            if (isAuthenticationFailure(error)) {
                connectionManager?.setState(
                    VpnConnectionState.Failed("Session expired. Please sign in again.")
                )
                stopAfterFailure()
                return
            }

            handleFailure(
                serverId,
                error.message ?: "Failed to get credentials",
                error
            )
            return
        }

        // Credentials must be valid at the server-provided time and must name a preferred
        // protocol.
        if (!credentials.isValid(currentContainer.serverTimeProvider.nowDate()) ||
            credentials.preferredProtocol == null
        ) {
            handleFailure(serverId, "Invalid credentials")
            return
        }

        connectionManager?.setState(VpnConnectionState.Connecting)
        establishProxy(currentContainer, serverId, server, credentials)
    }

    private suspend fun establishProxy(
        container: AppContainer,
        serverId: String,
        server: VpnServer,
        credentials: ConnectionCredentials
    ) {
        try {
            withContext(Dispatchers.IO) {
                startSingBoxProxy(container, server, credentials)
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            handleFailure(
                serverId,
                error.message ?: "sing-box proxy start failed",
                error
            )
            return
        }

        // The port is read only after start returns. Null means no listener was assigned.
        val proxyPort = container.singBoxManager.getActiveProxyPort()
        if (proxyPort == null) {
            handleFailure(serverId, "Local proxy port was not assigned")
            return
        }

        // A port that never accepts connections stops sing-box before the failure is reported.
        if (!verifyLocalProxyReady(proxyPort)) {
            container.singBoxManager.stop()
            handleFailure(serverId, "Local proxy did not become ready")
            return
        }

        // Posting with the same notification id replaces the "connecting" text with the
        // "connected" text.
        startForeground(NOTIFICATION_ID, createNotification(connected = true))
        connectionManager?.setState(
            VpnConnectionState.Connected(
                serverName = server.name,
                mode = ConnectionMode.Proxy,
                proxyHost = "127.0.0.1",
                proxyPort = proxyPort
            )
        )
        monitorSingBox(serverId)
    }

    /**
     * Tries up to 15 TCP connects, each with a 300 ms timeout and a 100 ms pause after a miss. In
     * the worst case that is 15 × (300 + 100) = 6 s before the method returns false. runCatching
     * turns any connect exception into false.
     */
    private suspend fun verifyLocalProxyReady(port: Int): Boolean {
        return withContext(Dispatchers.IO) {
            repeat(15) {
                val isReady = runCatching {
                    Socket().use { socket ->
                        socket.connect(
                            InetSocketAddress("127.0.0.1", port),
                            300
                        )
                    }
                    // Reached only when connect returned without throwing, meaning something is
                    // listening on the port.
                    true
                }.getOrDefault(false)

                if (isReady) {
                    return@withContext true
                }

                delay(100)
            }

            false
        }
    }

    private suspend fun requestConnectionCredentialsWithRetry(
        container: AppContainer,
        serverId: String
    ): ConnectionCredentials {
        // The warm-up's errors are discarded, and the credential request goes ahead either way.
        runCatching {
            withContext(Dispatchers.IO) {
                warmUpConnection(container)
            }
        }

        var lastError: Exception? = null
        // The first attempt calls requestCredentials and the second calls refreshCredentials,
        // after a 250 ms pause. Because repeat is inline, the return below exits the whole
        // function on success.
        repeat(2) { attempt ->
            try {
                return withContext(Dispatchers.IO) {
                    val repository = container.connectionRepositoryPort
                    if (attempt == 0) {
                        repository.requestCredentials(serverId)
                    } else {
                        repository.refreshCredentials(serverId)
                    }
                }
            } catch (error: Exception) {
                lastError = error
                if (!shouldRetryCredentialRequest(error, attempt)) {
                    throw error
                }
                delay(250)
            }
        }

        throw lastError ?: IllegalStateException("Failed to get credentials")
    }

    /**
     * Only the first attempt may retry. IOException and HTTP 401, 408, 422 or any code of 500 and
     * above qualify, so a 403 or 404 is thrown at once.
     */
    private fun shouldRetryCredentialRequest(
        error: Exception,
        attempt: Int
    ): Boolean {
        if (attempt > 0) {
            return false
        }

        return when (error) {
            is IOException -> true
            is HttpException ->
                error.code() == 401 ||
                    error.code() == 408 ||
                    error.code() == 422 ||
                    error.code() >= 500
            else -> false
        }
    }

    private fun isAuthenticationFailure(error: Exception): Boolean {
        return when (error) {
            is HttpException -> error.code() == 401 || error.code() == 403
            else -> false
        }
    }

    /**
     * Launched in the service scope, so the stop helpers and onDestroy's scope.cancel end it. No
     * monitor starts if the container is unavailable.
     */
    private fun monitorSingBox(serverId: String) {
        monitorJob?.cancel()
        val currentContainer = container ?: return
        monitorJob = scope.launch {
            monitorSingBoxLoop(currentContainer, this@CyreLixProxyService, serverId)
        }
    }

    /**
     * The state is set to Failed before reporting, so observers see the failure without waiting on
     * the report.
     */
    internal suspend fun handleFailure(
        serverId: String,
        message: String,
        throwable: Throwable? = null
    ) {
        connectionManager?.setState(VpnConnectionState.Failed(message))
        reportConnectionFailure(serverId, message, throwable)
        stopAfterFailure()
    }

    private suspend fun reportConnectionFailure(
        serverId: String,
        message: String,
        throwable: Throwable?
    ) {
        // Reporting is skipped when there is no reporter. It is wrapped in a 3,000 ms timeout, and
        // runCatching swallows reporter errors so that stopAfterFailure still runs.
        val reporter = errorReporter ?: return
        withTimeoutOrNull(3_000) {
            withContext(Dispatchers.IO) {
                runCatching {
                    reporter.reportConnectionError(
                        serverId = serverId,
                        message = message,
                        throwable = throwable
                    )
                }
            }
        }
    }

    /**
     * Same as stopWithIdle except that it also cancels the running connect job.
     */
    private fun disconnect() {
        connectJob?.cancel()
        monitorJob?.cancel()
        monitorJob = null
        container?.singBoxManager?.stop()
        connectionManager?.setState(VpnConnectionState.Idle)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun stopWithIdle() {
        monitorJob?.cancel()
        monitorJob = null
        container?.singBoxManager?.stop()
        connectionManager?.setState(VpnConnectionState.Idle)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Unlike the other stop helpers, this leaves the Failed state in place instead of resetting it
     * to Idle.
     */
    private fun stopAfterFailure() {
        monitorJob?.cancel()
        monitorJob = null
        container?.singBoxManager?.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.proxy_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(connected: Boolean): Notification {
        // Tapping the notification opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent for both notification states.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val statusText = if (connected) {
            getString(R.string.proxy_connected)
        } else {
            getString(R.string.connecting)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_ghost_logo)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // Cancelling the scope first ends the connect and monitor coroutines before the proxy is
        // stopped.
        scope.cancel()
        container?.singBoxManager?.stop()
        super.onDestroy()
    }
}
