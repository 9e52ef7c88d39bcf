/*
 * Runs a VPN or local-proxy connection as an Android foreground VpnService built around the libbox
 * engine, and also acts as that engine's CommandServerHandler. Connect intents record the server
 * and mode, post a "connecting" notification and launch establishConnection. That path checks
 * readiness, loads the server and credentials, builds a sing-box config, starts the runtime,
 * verifies routing and then publishes Connected. Disconnect, revoke, blank requests, failures and
 * destruction all end in closeRuntime, which stops the engine, clears the active fields and closes
 * the TUN descriptor. The stopRequested flag lets serviceStop tell a teardown the service asked
 * for apart from an unexpected engine stop.
 */
package com.cyrelix.vpn.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.MainActivity
import com.cyrelix.vpn.R
import com.cyrelix.vpn.application.port.IClientErrorReporter
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.domain.model.vpnDisallowedApplicationPackages
import com.cyrelix.vpn.infrastructure.libbox.CyreLixLibbox
import com.cyrelix.vpn.infrastructure.libbox.CyreLixPlatformInterface
import com.cyrelix.vpn.infrastructure.libbox.LibboxTrafficTelemetryClient
import com.cyrelix.vpn.infrastructure.network.waitForVpnRoutingReady
import com.cyrelix.vpn.infrastructure.singbox.SingBoxConfigGenerator
import com.cyrelix.vpn.infrastructure.singbox.SingBoxRuntimeSupport
import com.cyrelix.vpn.infrastructure.vpn.AndroidVpnConnectionManager
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import java.io.IOException
import java.net.ServerSocket
import java.util.ArrayDeque
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

/**
 * The CommandServerHandler overrides below are the engine's callbacks into the service: stop,
 * reload, system proxy status and debug output.
 */
class CyreLixVpnService : VpnService(), CommandServerHandler {
    /**
     * SupervisorJob keeps one failed job from cancelling the others, and Main.immediate runs a
     * launch inline when already on the main thread. Every job goes through launchService, so
     * uncaught errors end in handleFailure rather than crashing the process.
     */
    internal val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * Set from outside this file. closeRuntime nulls it, and serviceReload does nothing while it
     * is null.
     */
    internal var commandServer: CommandServer? = null
    /**
     * Holds the last config passed to startRuntime so serviceReload can restart the engine with
     * it; closeRuntime clears it.
     */
    private var activeConfig: String? = null
    private var activeMode: ConnectionMode? = null
    private var activeProxyPort: Int? = null
    /**
     * Used as the server id when a failure is reported; reports fall back to "unknown" when it is
     * null.
     */
    internal var activeServerId: String? = null
    internal var trafficTelemetry: LibboxTrafficTelemetryClient? = null
    /**
     * This service owns the descriptor: attachTunFileDescriptor closes any previous one before
     * storing the new one, and closeTunnel closes it and nulls it.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Both flags are reported to the engine by getSystemProxyStatus and are reset to false on
     * every start and close.
     */
    internal var systemProxyAvailable = false
    internal var systemProxyEnabled = false
    /**
     * Set to true before every teardown the service starts itself, so serviceStop ignores the stop
     * that follows; each connect resets it to false.
     */
    private var stopRequested = false

    /** The running connect request; a disconnect or a newer connect cancels it. */
    private var connectJob: Job? = null

    /**
     * Returns the Job so a caller can keep and cancel it, as onStartCommand does with connectJob.
     */
    private fun launchService(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(
            LaunchServiceExceptionHandler(CoroutineExceptionHandler, this),
            block = block,
        )

    /**
     * Lazy, so the interface is built on first use, after the service exists as a Context.
     */
    internal val platformInterface: CyreLixPlatformInterface by lazy {
        CyreLixPlatformInterface(this)
    }

    override fun onCreate() {
        super.onCreate()
        // A failure here is not thrown; establishConnection reads it later through
        // CyreLixLibbox.errorOrNull and reports it.
        CyreLixLibbox.initialize(applicationContext)
        createNotificationChannel()
    }

    /**
     * Every branch returns START_NOT_STICKY, so Android does not recreate the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            when (intent?.action) {
                ACTION_CONNECT -> {
                    val serverId = intent.getStringExtra(EXTRA_SERVER_ID)
                    val mode = ConnectionMode.fromStorageValue(intent.getStringExtra(EXTRA_CONNECTION_MODE))
                    // Without a server id there is nothing to connect, so the service tears down
                    // and reports Idle.
                    if (serverId.isNullOrBlank()) {
                        launchService { stopWithIdle() }
                        return START_NOT_STICKY
                    }
                    activeServerId = serverId
                    activeMode = mode
                    stopRequested = false
                    // The connecting notification is posted here, before any suspending work, so
                    // the service is in the foreground while credentials are fetched.
                    startForeground(NOTIFICATION_ID, createForegroundNotification(mode, connected = false))
                    // A newer connect replaces the running one. Cancellation ends the old attempt
                    // at its next suspension point.
                    connectJob?.cancel()
                    connectJob = launchService {
                        establishConnection(serverId, mode)
                    }
                    return START_NOT_STICKY
                }
                ACTION_DISCONNECT -> {
                    launchService { disconnectInternal() }
                    return START_NOT_STICKY
                }
                else -> {
                    launchService { stopWithIdle() }
                    return START_NOT_STICKY
                }
            }
        } catch (t: Throwable) {
            launchService {
                handleFailure(
                    activeServerId ?: intent?.getStringExtra(EXTRA_SERVER_ID) ?: "unknown",
                    t.message ?: "Failed to start VPN service",
                    t,
                )
            }
            return START_NOT_STICKY
        }
    }

    override fun onRevoke() {
        // Teardown is only launched here; super.onRevoke runs at once, without waiting for it.
        launchService { disconnectInternal() }
        super.onRevoke()
    }

    /**
     * Checks run in order: app container, engine compatibility, libbox init, server lookup,
     * credentials. The first failure reports through handleFailure and returns. The published
     * state moves from Preparing to Connecting before the runtime starts.
     */
    private suspend fun establishConnection(serverId: String, mode: ConnectionMode) {
        val container = getContainer()
        if (container == null) {
            handleFailure(serverId, "App not ready")
            return
        }

        val compatibilityError = SingBoxRuntimeSupport.compatibilityErrorOrNull()
        if (compatibilityError != null) {
            handleFailure(serverId, compatibilityError)
            return
        }
        CyreLixLibbox.errorOrNull()?.let { libboxError ->
            handleFailure(serverId, "libbox initialization failed: $libboxError")
            return
        }
        getConnectionManager()?.setState(VpnConnectionState.Preparing)

        val server = withContext(Dispatchers.IO) {
            serverById(container, serverId)
        }
        if (server == null) {
            handleFailure(serverId, "Server not found")
            return
        }
        val credentials = try {
            requestConnectionCredentialsWithRetry(container, serverId)
        } catch (error: Exception) {
            // Cancellation from a disconnect or a newer connect is rethrown so it is not reported
            // as a failure.
            if (error is CancellationException) throw error
            // A 401 or 403 that survives the retries is shown as an expired session and stops the
            // service without going to the error reporter.
            if (isAuthenticationFailure(error)) {
                getConnectionManager()?.setState(
                    VpnConnectionState.Failed(
                        "Session expired. Please sign in again.",
                    ),
                )
                stopAfterFailure()
            } else {
                handleFailure(serverId, error.message ?: "Failed to get credentials", error)
            }
            return
        }
        // The credentials must be valid at the server-provided time and must name a preferred
        // protocol.
        if (!credentials.isValid(container.serverTimeProvider.nowDate()) || credentials.preferredProtocol == null) {
            handleFailure(serverId, "Invalid credentials")
            return
        }
        // Captured before the tunnel exists and later handed to waitForVpnRoutingReady.
        val baselinePublicIpv4 = withContext(Dispatchers.IO) { baselinePublicIpv4(this@CyreLixVpnService) }
        getConnectionManager()?.setState(VpnConnectionState.Connecting)
        runLibboxConnection(server, credentials, mode, baselinePublicIpv4)
    }

    private suspend fun runLibboxConnection(
        server: VpnServer,
        credentials: ConnectionCredentials,
        mode: ConnectionMode,
        baselinePublicIpv4: String?,
    ) {
        // allocateProxyListenPort always returns an Int, so proxyPort is non-null in Proxy mode
        // and the 0 fallback below is not taken.
        val proxyPort = if (mode == ConnectionMode.Proxy) {
            allocateProxyListenPort()
        } else {
            null
        }
        // The same excluded-package list is passed to both config kinds.
        val disallowedPackages = vpnDisallowedApplicationPackages(packageName, false)
        val config = when (mode) {
            ConnectionMode.Vpn -> SingBoxConfigGenerator.generateTunConfig(
                server = server,
                credentials = credentials,
                excludedPackages = disallowedPackages,
            )
            // On Android 10 (API 29) and later the proxy config also uses the platform HTTP proxy;
            // the Proxy branch below then expects a tunnel.
            ConnectionMode.Proxy -> SingBoxConfigGenerator.generateProxyConfig(
                server = server,
                credentials = credentials,
                listenPort = proxyPort ?: 0,
                usePlatformHttpProxy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                excludedPackages = disallowedPackages,
            )
        }

        try {
            startRuntime(config, mode, proxyPort)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // The failure text is followed by the engine's recent debug lines; see
            // buildFailureMessage.
            handleFailure(
                server.id,
                buildFailureMessage(t.message ?: "Failed to start libbox runtime"),
                t,
            )
            return
        }

        when (mode) {
            ConnectionMode.Vpn -> {
                // By the time startRuntime returns, a descriptor must have been attached through
                // attachTunFileDescriptor.
                if (tunFd == null) {
                    handleFailure(server.id, "TUN interface was not established")
                    return
                }
                if (!waitForVpnRoutingReady(scope, applicationContext, baselinePublicIpv4)) {
                    handleFailure(server.id, getString(R.string.vpn_ip_verify_failed))
                    return
                }
                // Reposting with the same NOTIFICATION_ID replaces the connecting text with the
                // connected text.
                startForeground(NOTIFICATION_ID, createForegroundNotification(mode, connected = true))
                getConnectionManager()?.setState(
                    VpnConnectionState.Connected(
                        serverName = server.name,
                        mode = ConnectionMode.Vpn,
                    ),
                )
            }
            ConnectionMode.Proxy -> {
                // Below API 29 proxy mode runs without a tunnel, so both the descriptor check and
                // the routing check are skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && tunFd == null) {
                    handleFailure(server.id, "VPN tunnel was not established for proxy mode")
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    !waitForVpnRoutingReady(scope, applicationContext, baselinePublicIpv4)
                ) {
                    handleFailure(server.id, getString(R.string.vpn_ip_verify_failed))
                    return
                }
                startForeground(NOTIFICATION_ID, createForegroundNotification(mode, connected = true))
                // The proxy is published as loopback plus the port allocated above.
                getConnectionManager()?.setState(
                    VpnConnectionState.Connected(
                        serverName = server.name,
                        mode = ConnectionMode.Proxy,
                        proxyHost = "127.0.0.1",
                        proxyPort = proxyPort,
                    ),
                )
            }
        }
    }

    /**
     * Callers must catch failures here; runLibboxConnection turns them into handleFailure with
     * recent log lines.
     */
    private suspend fun startRuntime(
        config: String,
        mode: ConnectionMode,
        proxyPort: Int?,
    ) {
        // Cleared first so a later failure message holds only lines from this run.
        clearRecentLogLines()
        activeConfig = config
        activeMode = mode
        activeProxyPort = proxyPort
        systemProxyAvailable = false
        systemProxyEnabled = false
        // A running service is stopped before its tunnel closes, so that a reconnect does not
        // reach the engine as a lost tunnel (serviceStop) and fail the new run.
        withContext(Dispatchers.IO) { closeRuntimeServer(commandServer) }
        closeTunnel()
        withContext(Dispatchers.IO) {
            // A failure is only logged and does not stop the start.
            runCatching { Libbox.setMemoryLimit(true) }
                .onFailure { throwable -> Log.d(TAG, "setMemoryLimit unavailable", throwable) }

            // All engine paths point at app-private storage: base and working paths at filesDir,
            // temp at cacheDir.
            val setupOptions = SetupOptions().apply {
                setBasePath(filesDir.absolutePath)
                setWorkingPath(filesDir.absolutePath)
                setTempPath(cacheDir.absolutePath)
            }
            Libbox.setup(setupOptions)

            // The previous telemetry client is stopped before the service is started or reloaded. A
            // new one is started only after startOrReloadService returns.
            runStartRuntime(config)
        }
    }

    /**
     * Warm-up errors are swallowed by runCatching; only the credential request itself can fail the
     * connect.
     */
    private suspend fun requestConnectionCredentialsWithRetry(
        container: AppContainer,
        serverId: String,
    ): ConnectionCredentials {
        runCatching {
            withContext(Dispatchers.IO) {
                warmUpConnection(container)
            }
        }

        var lastError: Exception? = null
        // At most two attempts. For example, an IOException on attempt 0 waits 250 ms and tries
        // again, and any error on attempt 1 is thrown, because shouldRetryCredentialRequest
        // refuses every attempt above 0.
        repeat(2) { attempt ->
            try {
                return withContext(Dispatchers.IO) {
                    requestCredentialsAttempt(attempt, container, serverId)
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
     * Only the first attempt may be retried, and only for IOException, HTTP 401, 408 or 422, or
     * any 5xx. A 503 is retried, while a 404 or 403 is thrown at once.
     */
    private fun shouldRetryCredentialRequest(error: Exception, attempt: Int): Boolean {
        if (attempt > 0) {
            return false
        }
        return when (error) {
            is IOException -> true
            is HttpException -> error.code() in setOf(401, 408, 422) || error.code() >= 500
            else -> false
        }
    }

    /**
     * A 401 is retried once first, so it reaches this check only if the second attempt also
     * returns 401.
     */
    private fun isAuthenticationFailure(error: Exception): Boolean =
        error is HttpException && (error.code() == 401 || error.code() == 403)

    /**
     * State goes to Failed before the report and teardown, so the UI sees the message even if
     * reporting is slow.
     */
    internal suspend fun handleFailure(serverId: String, message: String, throwable: Throwable? = null) {
        getConnectionManager()?.setState(
            VpnConnectionState.Failed(message),
        )
        reportConnectionFailure(serverId, message, throwable)
        stopAfterFailure()
    }

    private suspend fun reportConnectionFailure(serverId: String, message: String, throwable: Throwable?) {
        val errorReporter = getErrorReporter() ?: return
        // Reporting is capped at 3 seconds. On a timeout the block yields null and nothing is
        // logged; a failed report result is logged as a warning.
        withTimeoutOrNull(3_000) {
            reportConnectionErrorOnIo(errorReporter, serverId, message, throwable).onFailure { reporterError ->
                Log.w(TAG, "Failed to report VPN service connection failure.", reporterError)
            }
        }
    }

    /**
     * The pending connect is cancelled first so it cannot publish Connected after the teardown.
     */
    private suspend fun disconnectInternal() {
        connectJob?.cancel()
        stopRequested = true
        closeRuntime(fromCore = false)
        activeServerId = null
        getConnectionManager()?.setState(VpnConnectionState.Idle)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Unlike disconnectInternal, this leaves connectJob alone; it is reached only before a connect
     * has been launched or from an unknown action.
     */
    private suspend fun stopWithIdle() {
        stopRequested = true
        closeRuntime(fromCore = false)
        activeServerId = null
        getConnectionManager()?.setState(VpnConnectionState.Idle)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Does not set Idle, so the Failed state set by the caller stays visible after the service
     * stops.
     */
    private suspend fun stopAfterFailure() {
        stopRequested = true
        closeRuntime(fromCore = false)
        activeServerId = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * All callers in this file pass false. When fromCore is true, the engine has already closed
     * the service on its side, so only the stop and monitor step runs.
     */
    private suspend fun closeRuntime(fromCore: Boolean) {
        // Captured before the field is cleared, so both IO steps act on the same server.
        val server = commandServer
        // When the core itself stopped, the service is already closed on its side.
        if (!fromCore) {
            withContext(Dispatchers.IO) {
                closeRuntimeServer(server)
            }
        }
        withContext(Dispatchers.IO) {
            stopRuntimeAndMonitor(this@CyreLixVpnService, server)
        }
        commandServer = null
        activeConfig = null
        activeMode = null
        activeProxyPort = null
        systemProxyAvailable = false
        systemProxyEnabled = false
        // The tunnel is closed only after the engine has been stopped.
        closeTunnel()
        clearRecentLogLines()
    }

    /**
     * Safe to call repeatedly: a second call finds null and does nothing.
     */
    private fun closeTunnel() {
        tunFd?.close()
        tunFd = null
    }

    /**
     * All reads and writes go through recentLogLock, because writeDebugMessage and the coroutines
     * may not share a thread.
     */
    private val recentLogLines = ArrayDeque<String>()
    private val recentLogLock = Any()

    private fun appendRecentLogLine(message: String) {
        synchronized(recentLogLock) {
            recentLogLines.addLast(message)
            while (recentLogLines.size > MAX_RECENT_LINES) {
                recentLogLines.removeFirst()
            }
        }
    }

    private fun clearRecentLogLines() {
        synchronized(recentLogLock) {
            recentLogLines.clear()
        }
    }

    /**
     * Example: primary "X" with buffer ["  a", "", "x", "a"]. Trimming and dropping blanks gives
     * ["a", "x", "a"] (at most the last 12). "x" is dropped as a case-insensitive match of the
     * primary, and distinct leaves "X\na".
     */
    private fun buildFailureMessage(primaryMessage: String): String {
        val recent = synchronized(recentLogLock) {
            recentLogLines.toList()
        }.map { it.trim() }
            .filter { it.isNotBlank() }
            .takeLast(12)

        return buildList {
            add(primaryMessage)
            addAll(recent.filterNot { it.equals(primaryMessage, ignoreCase = true) })
        }.distinct().joinToString(separator = "\n")
    }

    /**
     * A stop the service asked for is ignored; any other stop from the engine is treated as a
     * connection failure.
     */
    override fun serviceStop() {
        if (stopRequested) {
            return
        }
        launchService {
            handleFailure(
                activeServerId ?: "unknown",
                buildFailureMessage("sing-box service stopped"),
            )
        }
    }

    /**
     * Does nothing unless both a config and a command server are present.
     */
    override fun serviceReload() {
        val config = activeConfig ?: return
        val server = commandServer ?: return
        server.startOrReloadService(config, OverrideOptions())
    }

    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
        setAvailable(systemProxyAvailable)
        setEnabled(systemProxyEnabled)
    }

    /**
     * The engine sets this flag; startRuntime and closeRuntime reset it.
     */
    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        systemProxyEnabled = isEnabled
    }

    override fun writeDebugMessage(message: String?) {
        // Blank messages are dropped and never reach the failure buffer.
        if (!message.isNullOrBlank()) {
            appendRecentLogLine(message)
            Log.d(TAG, "libbox: $message")
        }
    }

    internal fun attachTunFileDescriptor(descriptor: ParcelFileDescriptor) {
        // Closing the previous descriptor first means a reattach does not leave an open file
        // descriptor behind.
        closeTunnel()
        tunFd = descriptor
    }

    internal fun showLibboxNotification(notification: Notification) {
        // The channel comes from the engine's identifier and falls back to the alert channel.
        // Creating an existing channel again does not add a second one.
        val channelId = notification.identifier.ifBlank { ALERT_CHANNEL_ID }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    notification.typeName.ifBlank { getString(R.string.app_name) },
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A zero typeID maps to 11 (NOTIFICATION_ID + 10), so engine alerts never replace the
        // foreground notification, which uses 1.
        val notificationId = notification.typeID.takeIf { it != 0 } ?: NOTIFICATION_ID + 10
        manager.notify(
            notificationId,
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_ghost_logo)
                .setContentTitle(notification.title.ifBlank { getString(R.string.app_name) })
                .setContentText(notification.body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * Two channels: a low-importance, badge-free one for the ongoing notification and a
     * high-importance one for alerts.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.vpn_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    setShowBadge(false)
                },
            )
            manager.createNotificationChannel(
                NotificationChannel(
                    ALERT_CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    setShowBadge(false)
                },
            )
        }
    }

    private fun createForegroundNotification(mode: ConnectionMode, connected: Boolean): android.app.Notification {
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Any notification that is not yet connected shows "connecting", whatever the mode.
        val text = when {
            !connected -> getString(R.string.connecting)
            mode == ConnectionMode.Proxy -> getString(R.string.proxy_connected)
            else -> getString(R.string.vpn_connected)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_ghost_logo)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // Blocks until teardown is done, because cancelling the scope first would abort a launched
        // teardown part-way.
        runBlocking {
            stopRequested = true
            closeRuntime(fromCore = false)
        }
        scope.cancel()
        super.onDestroy()
    }

    private fun allocateProxyListenPort(): Int {
        // libbox is asked for a free port first; a thrown error or a result of 0 or below falls
        // back to the OS.
        val port = runCatching {
            Libbox.availablePort(0)
        }.getOrDefault(0)
        if (port > 0) {
            return port
        }
        // Binds an ephemeral port and closes the socket at once, so the port is free for the
        // engine to bind.
        return ServerSocket(0).use { socket ->
            socket.reuseAddress = true
            socket.localPort
        }
    }

    /**
     * Null if the application is not CyreLixApplication, the container is missing, or the manager
     * has another type. Callers use ?. so state updates are then skipped.
     */
    private fun getConnectionManager(): AndroidVpnConnectionManager? =
        (applicationContext as? CyreLixApplication)?.container?.vpnConnectionManager
            as? AndroidVpnConnectionManager

    private fun getErrorReporter(): IClientErrorReporter? =
        (applicationContext as? CyreLixApplication)?.container?.clientErrorReporter

    internal fun getContainer(): AppContainer? =
        (applicationContext as? CyreLixApplication)?.container

    companion object {
        /**
         * These actions and extras are the intent contract that onStartCommand reads.
         */
        const val ACTION_CONNECT = "com.cyrelix.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.cyrelix.vpn.DISCONNECT"
        const val EXTRA_SERVER_ID = "server_id"
        const val EXTRA_CONNECTION_MODE = "connection_mode"
        private const val TAG = "CyreLixVpnService"
        private const val CHANNEL_ID = "cyrelix_vpn"
        private const val ALERT_CHANNEL_ID = "cyrelix_vpn_alerts"
        private const val NOTIFICATION_ID = 1
        private const val MAX_RECENT_LINES = 120
    }
}
