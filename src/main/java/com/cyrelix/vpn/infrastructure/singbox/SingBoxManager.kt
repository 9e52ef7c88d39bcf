/*
 * Runs the bundled sing-box executable as a child process with a generated config, publishes its
 * lifecycle as a status flow and keeps a rolling buffer of its output. start stops any earlier
 * run, writes config.json, launches the process and starts two daemon threads: one copies output
 * into the log buffer, the other turns the exit into Idle or Failed. The calling thread then
 * blocks for a grace period and throws if the process dies within it. stop and the exit thread
 * both clear processRef, the latter only with compareAndSet, so a newer process stays referenced.
 */
package com.cyrelix.vpn.infrastructure.singbox

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SingBoxManager(
    private val context: Context
) {
    private val _status = MutableStateFlow<SingBoxStatus>(SingBoxStatus.Idle)
    val status: StateFlow<SingBoxStatus> = _status.asStateFlow()

    private val processRef = AtomicReference<Process?>(null)
    private val configFileRef = AtomicReference<File?>(null)
    private val binaryFileRef = AtomicReference<File?>(null)
    private val activeProxyPortRef = AtomicReference<Int?>(null)
    /**
     * Holds at most MAX_RECENT_LINES (80) lines; stop and start empty it.
     */
    private val _recentLogLines = MutableStateFlow<List<String>>(emptyList())
    val recentLogLines: StateFlow<List<String>> = _recentLogLines.asStateFlow()
    /**
     * Serializes the read-modify-write of the log list between the reader thread and resets.
     */
    private val recentLogLock = Any()

    /**
     * Throws IllegalStateException if the device ABI is unsupported or the binary is absent from
     * nativeLibraryDir; both branches return the same file, the reference only remembering it.
     */
    fun ensureBinary(): File {
        SingBoxRuntimeSupport.compatibilityErrorOrNull()?.let { error(it) }

        val nativeLibraryDir =
            checkNotNull(context.applicationInfo.nativeLibraryDir) { "nativeLibraryDir is unavailable" }
        val bundledBinary = File(nativeLibraryDir, BUNDLED_BINARY_NAME)
        if (!bundledBinary.exists()) {
            error(
                "Bundled sing-box binary is missing at ${bundledBinary.absolutePath}. " +
                    "Reinstall the app with the updated Android package.",
            )
        }

        if (binaryFileRef.get() == bundledBinary) {
            return bundledBinary
        }

        binaryFileRef.set(bundledBinary)

        return bundledBinary
    }

    /**
     * Blocks the caller for up to STARTUP_GRACE_PERIOD_MS and throws if sing-box exits in that
     * window, after setting Failed.
     */
    fun start(
        server: VpnServer,
        credentials: ConnectionCredentials,
        mode: ConnectionMode,
    ) {
        // Ends any previous process first, so only one runs and its output does not mix into the
        // new buffer.
        stop()
        _status.value = SingBoxStatus.Starting
        resetRecentLogLines()

        val runtimeDir = File(context.filesDir, "sing-box").apply { mkdirs() }
        val configFile = File(runtimeDir, "config.json")
        // Only Proxy mode gets a local listen port; in Vpn mode the stored port stays null.
        val activeProxyPort = if (mode == ConnectionMode.Proxy) {
            findFreeTcpPort()
        } else {
            null
        }
        val configJson = when (mode) {
            ConnectionMode.Vpn -> SingBoxConfigGenerator.generateTunConfig(
                server = server,
                credentials = credentials,
                tunInterfaceName = "cyrelix-tun",
                tunAddresses = listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"),
                excludedPackages = listOf(context.packageName),
            )

            ConnectionMode.Proxy -> SingBoxConfigGenerator.generateProxyConfig(
                server = server,
                credentials = credentials,
                listenPort = checkNotNull(activeProxyPort) { "Proxy port was not assigned" },
            )
        }
        configFile.writeText(configJson)
        configFileRef.set(configFile)
        activeProxyPortRef.set(activeProxyPort)

        val binary = ensureBinary()
        val processBuilder = ProcessBuilder(
            binary.absolutePath,
            "run",
            "-c",
            configFile.absolutePath,
        ).directory(runtimeDir)

        if (mode == ConnectionMode.Vpn) {
            // Clear any inherited TUN_DEVICE value for the VPN runtime.
            processBuilder.environment()["TUN_DEVICE"] = ""
        }

        // Merges stderr into stdout, so the single reader thread captures error output too.
        processBuilder.redirectErrorStream(true)

        val process = processBuilder.start()
        processRef.set(process)

        // Drains output continuously so the child cannot stall on a full pipe; daemon threads do
        // not keep the app process alive.
        val outputReader = Thread {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    appendRecentLogLine(line)
                    Log.d(TAG, "sing-box: $line")
                }
            }
        }.apply {
            isDaemon = true
            start()
        }

        Thread {
            val exitCode = process.waitFor()
            // The reader ends with the output, so the message below holds the last lines.
            outputReader.join()
            processRef.compareAndSet(process, null)
            // Only Starting or Running are overwritten, so after stop() sets Idle the non-zero
            // exit of a forcibly destroyed process is not reported as Failed.
            if (_status.value == SingBoxStatus.Starting || _status.value == SingBoxStatus.Running) {
                _status.value = if (exitCode == 0) {
                    SingBoxStatus.Idle
                } else {
                    SingBoxStatus.Failed(buildStartupFailureMessage(exitCode))
                }
            }
        }.apply {
            isDaemon = true
            start()
        }

        // Polls every 50 ms, about 30 checks over 1.5 s.
        val startupDeadline = SystemClock.elapsedRealtime() + STARTUP_GRACE_PERIOD_MS
        while (SystemClock.elapsedRealtime() < startupDeadline) {
            if (!process.isAlive) {
                val exitCode = process.waitFor()
                // Waits for the reader so the failure message includes the final output lines.
                outputReader.join()
                processRef.compareAndSet(process, null)
                val message = buildStartupFailureMessage(exitCode)
                _status.value = SingBoxStatus.Failed(message)
                error(message)
            }
            Thread.sleep(50)
        }

        // A process that exited just after the last check has already been set Failed or Idle.
        _status.compareAndSet(SingBoxStatus.Starting, SingBoxStatus.Running)
    }

    fun stop() {
        // getAndSet means only one caller destroys a given process; destroyForcibly does not wait
        // for the exit.
        processRef.getAndSet(null)?.destroyForcibly()
        activeProxyPortRef.set(null)
        resetRecentLogLines()
        _status.value = SingBoxStatus.Idle
    }

    fun getConfigFile(): File? = configFileRef.get()
    fun getActiveProxyPort(): Int? = activeProxyPortRef.get()

    private fun appendRecentLogLine(line: String) {
        synchronized(recentLogLock) {
            val nextLines = _recentLogLines.value.toMutableList().apply {
                add(line)
                // Example: with 80 lines stored, appending the 81st drops the oldest.
                if (size > MAX_RECENT_LINES) {
                    removeAt(0)
                }
            }
            _recentLogLines.value = nextLines.toList()
        }
    }

    private fun resetRecentLogLines() {
        synchronized(recentLogLock) {
            _recentLogLines.value = emptyList()
        }
    }

    /**
     * Without output the message is just the exit code; otherwise a highlight is followed by the
     * last 8 non-blank, non-stack lines.
     */
    private fun buildStartupFailureMessage(exitCode: Int): String {
        val nonBlankLines = _recentLogLines.value.filter { it.isNotBlank() }
        if (nonBlankLines.isEmpty()) {
            return "sing-box failed to start (exit code $exitCode)"
        }

        val highlighted = buildList {
            // Example: among the last 20 lines, the first containing FATAL (any case) is shown
            // alone; without one, the last 3 non-stack lines are used, which then overlap the
            // tail.
            val recentNonStackLines = nonBlankLines.takeLast(20).filterNot { isStackFrameLine(it) }
            val firstFatal = recentNonStackLines.firstOrNull { it.contains("FATAL", ignoreCase = true) }
            if (firstFatal != null) {
                add(firstFatal)
            } else if (recentNonStackLines.isNotEmpty()) {
                addAll(recentNonStackLines.takeLast(3))
            }
            val tail = nonBlankLines.takeLast(8).filterNot { line -> isStackFrameLine(line) }
            addAll(tail)
        }.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        return buildString {
            append("sing-box failed to start (exit code ")
            append(exitCode)
            append("):\n")
            append(highlighted.joinToString(separator = "\n"))
        }
    }

    /**
     * Recognizes Go stack-trace frames by module path, file-and-line markers and runtime or
     * method-receiver prefixes.
     */
    private fun isStackFrameLine(line: String): Boolean {
        val normalized = line.trim()
        if (normalized.isBlank()) return false
        return normalized.startsWith("github.com/") ||
            normalized.startsWith("main.main(") ||
            normalized.startsWith("(*") ||
            normalized.contains(".go:") ||
            normalized.startsWith("runtime.")
    }

    /**
     * Binding port 0 makes the system pick a free port; the socket is closed before sing-box binds
     * it.
     */
    private fun findFreeTcpPort(): Int {
        return ServerSocket(0).use { socket ->
            socket.reuseAddress = true
            socket.localPort
        }
    }

    private companion object {
        const val BUNDLED_BINARY_NAME = "libsing-box.so"
        const val STARTUP_GRACE_PERIOD_MS = 1_500L
        const val MAX_RECENT_LINES = 80
        const val TAG = "SingBoxManager"
    }
}
