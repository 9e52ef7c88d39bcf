/*
 * Runs a native proxy client as a child process, writes its TOML config and waits until the
 * process reports readiness or accepts TCP connections on a localhost port. start launches the
 * process and a daemon thread that copies stderr into a bounded deque. That deque drives both
 * readiness detection and diagnostics, and a coroutine watchdog relaunches the process with
 * doubling backoff whenever it dies. protectSockets runs a loop over a filesystem Unix socket: the
 * child sends descriptors, each is passed to a protect callback, and the loop answers with one
 * result byte. stop sets the shared stop flag, cancels both coroutines and terminates the process,
 * and start calls stop first if anything is still running.
 */
package com.cyrelix.vpn.infrastructure.srsp

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log
import com.cyrelix.vpn.domain.model.SrspCreds
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ProcessBuilder-based lifecycle manager for srsp-android-client.
 *
 * srsp-android-client provides a local SOCKS5/mixed proxy (127.0.0.1:<port>).
 *
 * Responsibilities:
 *   - Use the native library binary, or extract the asset binary to internal storage
 *   - Write srsp-client.toml config (auth credentials)
 *   - Start the binary via ProcessBuilder
 *   - Stop it on VPN stop
 *   - Watchdog: restart on crash with exponential backoff
 *   - Stream stderr to Logcat
 */
@Suppress("DEPRECATION")
class SrspAndroidManager(private val context: Context) {

    companion object {
        private const val TAG = "SrspAndroidManager"
        private const val BINARY_NAME = "srsp-android-client"
        private const val BINARY_ASSET = "srsp/" + BINARY_NAME
        private const val NATIVE_BINARY_NAME = "libsrsp_android_client.so"
        private const val CONFIG_NAME = "srsp-client.toml"
        /**
         * Readiness is polled every 100 ms for at most 8 s, which is about 80 checks per launch.
         */
        private const val READY_TIMEOUT_MS = 8_000L
        private const val READY_POLL_MS = 100L
        /**
         * Upper bound on stderrLines, enforced by appendStderr.
         */
        private const val STDERR_RING = 200        // keep last N stderr lines

        /**
         * The child creates this socket file inside the srsp work directory, and fdProtectLoop
         * connects to filesDir/srsp/srsp_fd.
         */
        private const val FD_SOCKET_NAME = "srsp_fd"

        // Watchdog
        private const val WATCHDOG_POLL_MS = 3_000L
        /**
         * The restart wait starts at 2 s and doubles after each restart attempt, giving 2, 4, 8,
         * 16 and then 30 s, because 32 s is capped to 30 s.
         */
        private const val WATCHDOG_BACKOFF_INITIAL_MS = 2_000L
        private const val WATCHDOG_BACKOFF_MAX_MS = 30_000L

        /**
         * Probe rounds are 1 s apart. A single HTTP attempt gets at most 10 s, or 15 s on
         * cellular, and never more than the overall time left.
         */
        internal const val PROBE_RETRY_INTERVAL_MS = 1_000L
        internal const val PROBE_ATTEMPT_BUDGET_MS = 10_000L
        internal const val PROBE_ATTEMPT_BUDGET_CELLULAR_MS = 15_000L
        /**
         * Default overall probe window; on cellular it is raised to at least 35 s.
         */
        private const val PROBE_TIMEOUT_MS = 20_000L
        internal const val PROBE_TIMEOUT_CELLULAR_MS = 35_000L

        /**
         * Tried in order, and the probe stops at the first target that answers with a 2xx or 3xx
         * status.
         */
        internal val HTTP_PROBE_TARGETS = listOf(
            HttpProbeTarget("connectivitycheck.gstatic.com", "/generate_204"),
            HttpProbeTarget("www.gstatic.com", "/generate_204"),
            HttpProbeTarget("www.cloudflare.com", "/cdn-cgi/trace"),
        )
    }

    /**
     * Volatile because the watchdog swaps this handle on IO threads while other callers read
     * isRunning.
     */
    @Volatile internal var process: Process? = null
    private var protectJob: Job? = null
    private var watchdogJob: Job? = null
    /**
     * Shared stop signal for the watchdog and fdProtectLoop; stop sets it and start clears it.
     */
    internal val stopRequested = AtomicBoolean(false)
    private val stderrLines = ConcurrentLinkedDeque<String>()
    /**
     * Kept in step with stderrLines by appendStderr, and reset together with it before each
     * launch.
     */
    private val stderrCount = AtomicInteger(0)
    /**
     * Holds the port while a process is launched, and stop sets it back to null.
     */
    internal val activePort = AtomicReference<Int?>(null)
    /**
     * True only while fdProtectLoop holds a connected socket; waitForProtectionReady polls it.
     */
    internal val fdProtectConnected = AtomicBoolean(false)
    /**
     * The last callback given to protectSockets; the watchdog reuses it after a restart, and stop
     * clears it.
     */
    private val protectFn = AtomicReference<((Int) -> Boolean)?>(null)
    /**
     * With a SupervisorJob, a failing watchdog or fd-protection coroutine does not cancel the
     * other one.
     */
    private val watchdogScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * False both when no process exists and when the process has exited.
     */
    val isRunning: Boolean get() = process?.isAlive == true

    /** Recent stderr lines for diagnostics snapshot. */
    val recentStderr: List<String> get() = stderrLines.toList()

    /** Active local SOCKS/mixed port while srsp-android-client is running. */
    val mixedPort: Int? get() = activePort.get()

    /**
     * Pick a free localhost TCP port for the SRSP client.
     *
     * Tries [preferred] up to [preferred] + 40, then falls back to an
     * ephemeral port chosen by the system.
     */
    fun findAvailableMixedPort(preferred: Int = SrspConfigWriter.DEFAULT_MIXED_PORT): Int {
        // Scans 41 consecutive ports; for example, preferred 10808 tries 10808 through 10848.
        for (port in preferred..(preferred + 40)) {
            if (isTcpPortAvailable(port)) return port
        }
        // Binding to port 0 makes the system pick an ephemeral port; the socket is closed on
        // return and only its number is used.
        return ServerSocket(0).use { socket ->
            socket.reuseAddress = true
            socket.localPort
        }
    }

    /**
     * Write config, then start the binary.
     *
     * Waits until the binary prints `ready on 127.0.0.1:<port>` to stderr
     * or accepts connections on the port, up to [READY_TIMEOUT_MS].
     *
     * Also starts a background watchdog that restarts the binary on crash.
     *
     * [port] — local SOCKS port the binary listens on (default: 10808).
     *
     * @throws SrspStartException if the binary cannot be started or fails to become ready.
     */
    suspend fun start(creds: SrspCreds, port: Int = SrspConfigWriter.DEFAULT_MIXED_PORT) {
        // Runs on IO because startup blocks on file writes, process launch and socket connects.
        withContext(Dispatchers.IO) {
            // Any leftover process or jobs from an earlier start are torn down first, so only one
            // child and one watchdog exist.
            if (isRunning || watchdogJob != null || protectJob != null) {
                // Kill orphaned process or restart watchdog
                stop()
            }
            // Clearing stopRequested lets the new watchdog and fd loop run, and clearing stderr
            // keeps an old ready line from passing the readiness check.
            stopRequested.set(false)
            fdProtectConnected.set(false)
            stderrLines.clear()
            stderrCount.set(0)

            // The binary and the config must both be on disk before ProcessBuilder starts the
            // process.
            val binary   = resolveBinary()
            val workDir  = workDir()
            val config   = writeConfig(creds, port)

            Log.i(TAG, "Starting " + BINARY_NAME + " from " + binary.absolutePath + " on port $port")

            val proc = ProcessBuilder(binary.absolutePath, "--config", config.absolutePath)
                .redirectErrorStream(false)
                .directory(workDir)
                .start()

            // Published before the readiness wait, so isRunning and stop can see the process even
            // if the wait throws.
            process = proc
            activePort.set(port)

            // Stream stderr to Logcat in background
            Thread({
                try {
                    proc.errorStream.bufferedReader().forEachLine { line ->
                        appendStderr(line)
                        Log.d(TAG, "[srsp] $line")
                    }
                } catch (e: IOException) {
                    // Stderr stream closed; nothing more to read.
                }
            }, "srsp-stderr").also { it.isDaemon = true }.start()

            // Wait for "ready on 127.0.0.1:<port>" in stderr, or TCP-poll as fallback
            val deadline = System.currentTimeMillis() + READY_TIMEOUT_MS
            var ready = false
            while (System.currentTimeMillis() < deadline) {
                // An early exit fails at once with the last 10 stderr lines, instead of waiting
                // the full 8 s.
                if (!proc.isAlive) {
                    val snap = stderrLines.toList().takeLast(10).joinToString("\n")
                    throw SrspStartException(BINARY_NAME + " exited early. Last stderr:\n$snap")
                }
                // Either signal is enough; the stderr line must name this exact port.
                if (hasReadyLineInStderr(port) || isPortOpen(port)) {
                    ready = true
                    break
                }
                delay(READY_POLL_MS)
            }

            if (!ready) {
                // The process that never became ready is killed before the failure is thrown.
                proc.destroyForcibly()
                throw SrspStartException(BINARY_NAME + " did not open port $port within ${READY_TIMEOUT_MS}ms")
            }

            Log.i(TAG, BINARY_NAME + " ready on 127.0.0.1:$port")
        }
        // The watchdog starts only after readiness, so if either throw above fires, no watchdog
        // runs; cancelling the old job keeps one poll loop.
        watchdogJob?.cancel()
        watchdogJob = watchdogScope.launch { watchdog(creds, port) }
    }

    /**
     * Connect to the child process' fd protection socket and protect every
     * socket descriptor it passes over, using the given protect callback
     * (e.g. VpnService.protect(fd)).
     */
    fun protectSockets(protect: (Int) -> Boolean) {
        // Stored so the watchdog can reconnect with the same callback after a restart.
        protectFn.set(protect)
        // Cleared so waitForProtectionReady waits for the new connection rather than reporting an
        // old one.
        fdProtectConnected.set(false)
        protectJob?.cancel()
        protectJob = watchdogScope.launch { fdProtectLoop(protect) }
    }

    /**
     * Polls every 50 ms. It returns true once fdProtectLoop has connected, and false if the
     * process is not running or timeoutMs (8 s by default) runs out.
     */
    suspend fun waitForProtectionReady(timeoutMs: Long = 8_000L): Boolean =
        withContext(Dispatchers.IO) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                if (!isRunning) return@withContext false
                if (fdProtectConnected.get()) return@withContext true
                delay(50)
            }
            false
        }

    /**
     * Runtime probe for SRSP's local SOCKS listener.
     *
     * On cellular [cellular] uses a longer overall timeout.
     */
    suspend fun probeThroughProxy(
        port: Int = mixedPort ?: SrspConfigWriter.DEFAULT_MIXED_PORT,
        timeoutMs: Long = PROBE_TIMEOUT_MS,
        protectSocket: ((Socket) -> Boolean)? = null,
        cellular: Boolean = false,
    ): Boolean = withContext(Dispatchers.IO) {
        // For example, on cellular a timeoutMs of 20000 becomes max(20000, 35000) = 35000, while
        // 40000 stays 40000.
        val overallTimeoutMs = when {
            cellular -> maxOf(timeoutMs, PROBE_TIMEOUT_CELLULAR_MS)
            else -> timeoutMs
        }
        val attemptBudgetMs = if (cellular) PROBE_ATTEMPT_BUDGET_CELLULAR_MS else PROBE_ATTEMPT_BUDGET_MS
        val deadline = System.currentTimeMillis() + overallTimeoutMs
        // Each round tries all targets in turn, then waits 1 s and retries until the overall
        // deadline.
        while (System.currentTimeMillis() < deadline) {
            // If the proxy process is gone, the probe ends at once.
            if (!isRunning) return@withContext false

            val attemptNs = System.nanoTime()
            try {
                // Each target gets its own socket through the local SOCKS listener at [port].
                val connected = HTTP_PROBE_TARGETS.any { target ->
                    val remaining = deadline - System.currentTimeMillis()
                    // Targets that come after the deadline has passed are skipped as failures.
                    if (remaining <= 0) return@any false
                    Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use { socket ->
                        if (protectSocket != null && !protectSocket(socket)) {
                            // This exception is rethrown by the first catch below, so a protect
                            // failure ends the probe instead of being retried.
                            throw SrspStartException("Failed to protect SRSP probe socket")
                        }
                        runHttpProbeAttempt(
                            socket,
                            target,
                            minOf(attemptBudgetMs, remaining).toInt(),
                        )
                    }
                }
                if (connected) {
                    Log.i(TAG, "SRSP upstream HTTP probe passed via 127.0.0.1:$port")
                    return@withContext true
                }
                // Elapsed time comes from nanoTime divided down to milliseconds.
                val elapsedMs = (System.nanoTime() - attemptNs) / 1_000_000L
                Log.w(TAG, "SRSP upstream probe returned no HTTP response after ${elapsedMs}ms")
            } catch (e: SrspStartException) {
                throw e
            } catch (e: Exception) {
                val elapsedMs = (System.nanoTime() - attemptNs) / 1_000_000L
                Log.w(
                    TAG,
                    "SRSP upstream probe failed after ${elapsedMs}ms: ${e.javaClass.simpleName}: ${e.message ?: "unknown error"}",
                )
            }
            delay(PROBE_RETRY_INTERVAL_MS)
        }
        Log.w(TAG, "SRSP upstream probe timed out after ${overallTimeoutMs}ms")
        false
    }

    /**
     * Returns true only for a parsed 2xx or 3xx status. A closed stream or an unparsable status
     * line returns false, and I/O errors propagate to probeThroughProxy.
     */
    internal fun runHttpProbeAttempt(
        socket: Socket,
        target: HttpProbeTarget,
        timeoutMs: Int,
    ): Boolean {
        // The same limit bounds the wait for the status line, so a silent peer cannot hold the probe.
        socket.soTimeout = timeoutMs
        // An unresolved address hands the hostname to the SOCKS listener for remote resolution
        // instead of looking it up locally.
        socket.connect(InetSocketAddress.createUnresolved(target.host, target.port), timeoutMs)
        // A minimal HTTP/1.1 request; Connection: close asks the server to end the exchange after
        // one response.
        val request = buildString {
            append("GET ").append(target.path).append(" HTTP/1.1\r\n")
            append("Host: ").append(target.host).append("\r\n")
            append("User-Agent: CyreLix-Android-SRSP-Probe\r\n")
            append("Accept: */*\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        socket.getOutputStream().write(request.toByteArray(StandardCharsets.US_ASCII))
        socket.getOutputStream().flush()
        val statusLine = socket.getInputStream()
            .bufferedReader(StandardCharsets.US_ASCII)
            .readLine()
            ?: return false
        // For example, "HTTP/1.1 204 No Content" split with limit 3 gives ["HTTP/1.1", "204", "No
        // Content"], and index 1 yields 204.
        val statusCode = statusLine.split(' ', limit = 3).getOrNull(1)?.toIntOrNull() ?: return false
        // Redirect statuses count as success, as do 2xx responses.
        return statusCode in 200..399
    }

    /**
     * Stop the process and its watchdog.
     */
    suspend fun stop() {
        // Set first, so the watchdog and fd loop see it and do not relaunch or reconnect while the
        // process is being killed.
        stopRequested.set(true)
        fdProtectConnected.set(false)
        watchdogJob?.cancel()
        watchdogJob = null
        protectJob?.cancel()
        protectJob = null
        protectFn.set(null)
        // With no process, only the port is cleared.
        val proc = process ?: run {
            activePort.set(null)
            return
        }
        withContext(Dispatchers.IO) {
            // Asks for a normal exit and waits 3 s, then force-kills and waits up to 1 s more.
            proc.destroy()
            val exited = proc.waitFor(3, TimeUnit.SECONDS)
            if (!exited) {
                Log.w(TAG, "Force-killing " + BINARY_NAME)
                proc.destroyForcibly()
                proc.waitFor(1, TimeUnit.SECONDS)
            }
            Log.i(TAG, BINARY_NAME + " stopped")
            // Cleared only after termination, so isRunning reflects the real process until then.
            process = null
            activePort.set(null)
        }
    }

    // ── Watchdog ──────────────────────────────────────────────────────────────

    /**
     * Polls process liveness every [WATCHDOG_POLL_MS] ms.
     * On unexpected exit (not caused by [stop]), restarts with exponential backoff.
     * Stops only when [stopRequested] is set (i.e., [stop] was called).
     */
    private suspend fun watchdog(creds: SrspCreds, port: Int) {
        var backoffMs = WATCHDOG_BACKOFF_INITIAL_MS
        while (!stopRequested.get()) {
            // The first liveness check comes 3 s after the watchdog starts.
            delay(WATCHDOG_POLL_MS)
            // Checked again because stop may be called during the delay.
            if (stopRequested.get()) break
            val proc = process
            // A null handle counts as dead too, so a restart that failed earlier is attempted
            // again on the next poll.
            if (proc == null || !proc.isAlive) {
                // Unexpected exit — restart
                val snap = stderrLines.toList().takeLast(5).joinToString("\n")
                Log.w(TAG, BINARY_NAME + " exited unexpectedly — restarting in ${backoffMs}ms. Last stderr:\n$snap")
                delay(backoffMs)
                if (stopRequested.get()) break
                // The doubling happens after the wait, so only the next failure waits longer.
                backoffMs = (backoffMs * 2).coerceAtMost(WATCHDOG_BACKOFF_MAX_MS)
                try {
                    val binary = resolveBinary()
                    val workDir = workDir()
                    // Rewriting the config also resolves the upstream host again through
                    // resolveSrspHostForConfig.
                    val config = writeConfig(creds, port)
                    // Cleared so the previous process's ready line cannot satisfy the new wait.
                    stderrLines.clear()
                    stderrCount.set(0)
                    val newProc = ProcessBuilder(binary.absolutePath, "--config", config.absolutePath)
                        .redirectErrorStream(false)
                        .directory(workDir)
                        .start()
                    process = newProc
                    activePort.set(port)
                    Thread({
                        try {
                            newProc.errorStream.bufferedReader().forEachLine { line ->
                                appendStderr(line); Log.d(TAG, "[srsp] $line")
                            }
                        } catch (e: IOException) {
                            // Stderr stream closed; nothing more to read.
                        }
                    }, "srsp-stderr-wd").also { it.isDaemon = true }.start()
                    // Wait ready
                    val deadline = System.currentTimeMillis() + READY_TIMEOUT_MS
                    var ready = false
                    while (System.currentTimeMillis() < deadline) {
                        // Unlike start, an early exit just ends the wait and is treated as a
                        // failed restart.
                        if (!newProc.isAlive) break
                        if (hasReadyLineInStderr(port) || isPortOpen(port)) { ready = true; break }
                        delay(READY_POLL_MS)
                    }
                    if (ready) {
                        Log.i(TAG, BINARY_NAME + " restarted successfully on port $port")
                        backoffMs = WATCHDOG_BACKOFF_INITIAL_MS  // reset on success
                        // Re-register protect callback on the new process handle
                        val pFn = protectFn.get()
                        if (pFn != null) {
                            try { protectSockets(pFn) } catch (e: Throwable) {
                                Log.w(TAG, "Re-protect sockets after restart failed: ${e.message}")
                            }
                        }
                    } else {
                        newProc.destroyForcibly()
                        // Clearing the handle makes the next poll try again with the increased
                        // backoff.
                        process = null
                        Log.e(TAG, BINARY_NAME + " restart failed (port $port not ready)")
                    }
                } catch (e: Exception) {
                    // Errors such as a missing binary or a host resolution failure are logged; the
                    // next poll tries again.
                    Log.e(TAG, BINARY_NAME + " restart error: ${e.message}")
                    process = null
                }
            } else {
                // A live process resets the backoff, so a later crash waits only 2 s.
                backoffMs = WATCHDOG_BACKOFF_INITIAL_MS  // process alive → reset backoff
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun workDir(): File =
        File(context.filesDir, "srsp").also { it.mkdirs() }

    /**
     * Uses the binary from nativeLibraryDir when it exists there as a regular file, and otherwise
     * falls back to the packaged asset.
     */
    private fun resolveBinary(): File {
        val nativeLibraryDir = context.applicationInfo.nativeLibraryDir
        if (!nativeLibraryDir.isNullOrBlank()) {
            val nativeBinary = File(nativeLibraryDir, NATIVE_BINARY_NAME)
            if (nativeBinary.isFile) return nativeBinary
        }

        return extractCompatibilityAsset()
    }

    private fun extractCompatibilityAsset(): File {
        val dir    = workDir()
        val target = File(dir, BINARY_NAME)
        val input = try {
            context.assets.open(BINARY_ASSET)
        } catch (e: IOException) {
            throw SrspStartException(
                    "Missing Android SRSP native runtime '$NATIVE_BINARY_NAME' in nativeLibraryDir " +
                    "and compatibility asset '$BINARY_ASSET'. Build it with srsp/build-android.ps1 " +
                    "and reinstall the APK.",
            )
        }
        input.use { stream ->
            val size = stream.available().toLong()
            // An existing file whose length equals the size reported by available() is reused
            // without copying.
            if (target.exists() && target.length() == size) {
                // Passing false for ownerOnly marks the file executable for everyone, not just the
                // owner.
                target.setExecutable(true, false)
                Log.d(TAG, "Binary up to date (${size}B), skipping extract")
                return target
            }
            Log.i(TAG, "Extracting ${BINARY_NAME} (${size}B) → ${target.absolutePath}")
            target.outputStream().use { out -> stream.copyTo(out) }
        }
        target.setExecutable(true, false)
        return target
    }

    private fun writeConfig(creds: SrspCreds, port: Int): File {
        val dir    = workDir()
        val config = File(dir, CONFIG_NAME)
        // The resolver is passed as a function, so hostnames are turned into address literals
        // while the config is rendered.
        val toml = SrspConfigWriter.render(creds, port, ::resolveSrspHostForConfig)
        config.writeText(toml)
        Log.d(TAG, "Wrote SRSP config to ${config.absolutePath}")
        return config
    }

    internal fun resolveSrspHostForConfig(host: String): String {
        val parsed = runCatching { InetAddress.getByName(host) }.getOrNull()
        if (parsed != null && (parsed.hostAddress == host || host.contains(":"))) {
            return parsed.hostAddress?.takeIf { it.isNotBlank() } ?: host
        }

        // Hostnames go through DNS, and an IPv4 address is preferred over any other. A lookup
        // failure throws from getAllByName and reaches start or the watchdog.
        val addresses = InetAddress.getAllByName(host)
        val literal = addresses.firstOrNull { it is Inet4Address }
            ?: addresses.firstOrNull()
        return literal?.hostAddress
            ?: throw SrspStartException("Cannot resolve SRSP upstream host `$host` before VPN start")
    }

    private fun hasReadyLineInStderr(port: Int): Boolean =
        stderrLines.any { it.contains("ready on 127.0.0.1:$port", ignoreCase = true) }

    /**
     * Tries a connect with a 100 ms timeout; refusal or timeout yields false.
     */
    private fun isPortOpen(port: Int): Boolean = runCatching {
        Socket().use { s -> s.connect(InetSocketAddress("127.0.0.1", port), 100) }
        true
    }.getOrDefault(false)

    private fun isTcpPortAvailable(port: Int): Boolean = runCatching {
        ServerSocket().use { socket ->
            socket.reuseAddress = true
            socket.bind(InetSocketAddress("127.0.0.1", port))
        }
        true
    }.getOrDefault(false)

    private fun appendStderr(line: String) {
        stderrLines.addLast(line)
        // For example, the 201st line makes the oldest line drop out, keeping 200.
        if (stderrCount.incrementAndGet() > STDERR_RING) {
            stderrLines.pollFirst()
            stderrCount.decrementAndGet()
        }
    }

    private suspend fun fdProtectLoop(protect: (Int) -> Boolean) {
        // The same path as the work directory plus FD_SOCKET_NAME, where the child is expected to
        // listen.
        val socketFile = File(context.filesDir, "srsp/${FD_SOCKET_NAME}")
        var socket: LocalSocket? = null
        try {
            while (!stopRequested.get()) {
                // Waits in 100 ms steps until a process is running and its socket file exists.
                if (!isRunning) {
                    delay(100)
                    continue
                }
                if (!socketFile.exists()) {
                    delay(100)
                    continue
                }

                // A fresh LocalSocket is created for each connection attempt, because a closed
                // socket is not reused.
                val conn = LocalSocket()
                socket = conn
                try {
                    // The FILESYSTEM namespace is used because the address is a file path, not an
                    // abstract name.
                    conn.connect(LocalSocketAddress(socketFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
                    Log.i(TAG, "Connected to SRSP fd protection socket")
                    fdProtectConnected.set(true)
                    val input = conn.inputStream
                    val output = conn.outputStream
                    while (!stopRequested.get() && isRunning) {
                        // Each message starts with one byte; -1 means the peer closed, which
                        // leaves the inner loop so the outer loop can reconnect.
                        val ready = input.read()
                        if (ready < 0) break
                        // Descriptors arrive as ancillary data with the byte just read.
                        val fds = conn.ancillaryFileDescriptors
                        // Every received descriptor is protected and closed; the reply is 1 only if all succeeded.
                        var ok = fds != null && fds.isNotEmpty()
                        fds?.forEach { fd ->
                            val protected = protectDescriptor(fd, protect)
                            ok = ok && protected
                            // The received descriptors are closed after use, and close errors are
                            // ignored.
                            runCatching { Os.close(fd) }
                        }
                        output.write(if (ok) 1 else 0)
                        output.flush()
                    }
                } catch (e: Exception) {
                    // Errors during shutdown are not logged; otherwise the loop waits 250 ms and
                    // reconnects.
                    if (!stopRequested.get()) {
                        Log.w(TAG, "SRSP fd protection loop disconnected: ${e.message}")
                        delay(250)
                    }
                } finally {
                    fdProtectConnected.set(false)
                    runCatching { conn.close() }
                }
            }
        } finally {
            // Runs when the coroutine is cancelled or the stop flag ends the outer loop.
            fdProtectConnected.set(false)
            runCatching { socket?.close() }
        }
    }

    private fun protectDescriptor(fd: FileDescriptor, protect: (Int) -> Boolean): Boolean =
        runCatching {
            // The duplicate refers to the same open file as the received descriptor, and use
            // closes it when the block ends.
            ParcelFileDescriptor.dup(fd).use { pfd ->
                val rawFd = pfd.fd
                if (rawFd < 0) {
                    Log.w(TAG, "SRSP fd protection received invalid fd")
                    false
                } else {
                    val ok = protect(rawFd)
                    Log.d(TAG, "protect($rawFd) = $ok")
                    if (!ok) Log.w(TAG, "VpnService.protect($rawFd) returned false")
                    ok
                }
            }
        }.getOrElse { e ->
            Log.w(TAG, "SRSP fd protection failed: ${e.message}")
            false
        }

    /**
     * Probes go over plain HTTP, so the port defaults to 80.
     */
    internal data class HttpProbeTarget(
        val host: String,
        val path: String,
        val port: Int = 80,
    )
}
