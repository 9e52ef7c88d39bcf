/*
 * Waits up to 25 seconds for libbox to report at least one outbound connection, returning true if
 * it does and false on timeout. A throwaway handler completes a deferred the first time a status
 * message shows connectionsOut above zero, and its other callbacks do nothing or just drain their
 * iterators. The client connects in a coroutine launched in the caller's scope while this function
 * awaits the deferred. The client is disconnected in finally whether the wait succeeds, times out
 * or is cancelled.
 */
package com.cyrelix.vpn.infrastructure.libbox

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Без записи в туннель: ждём STATUS с ненулевыми исходящими соединениями. */
private const val OUTBOUND_READY_TIMEOUT_MS = 25_000L
/**
 * Passed as statusInterval, so status messages are requested every 200 ms during the wait.
 */
private const val STATUS_POLL_MS = 200L

suspend fun waitForLibboxOutboundReady(scope: CoroutineScope): Boolean = withContext(Dispatchers.IO) {
    // Repeated status messages with connections are harmless because a deferred completes only
    // once and later complete calls just return false.
    val done = CompletableDeferred<Unit>()
    val handler =
        object : CommandClientHandler {
            override fun connected() {}

            override fun disconnected(message: String?) {}

            override fun setDefaultLogLevel(level: Int) {}

            override fun clearLogs() {}

            override fun writeLogs(logs: LogIterator) {
                while (logs.hasNext()) {
                    logs.next()
                }
            }

            override fun writeStatus(msg: StatusMessage) {
                // A status with connectionsOut of 0 is ignored, and the wait goes on until another
                // message or the timeout.
                if (msg.connectionsOut > 0) {
                    done.complete(Unit)
                }
            }

            override fun writeGroups(groups: OutboundGroupIterator) {
                while (groups.hasNext()) {
                    groups.next()
                }
            }

            override fun initializeClashMode(modes: StringIterator, defaultMode: String) {
                while (modes.hasNext()) {
                    modes.next()
                }
            }

            override fun updateClashMode(mode: String?) {}

            override fun writeConnectionEvents(events: ConnectionEvents) {
                // If iterator() throws, the events are skipped.
                val iter = runCatching { events.iterator() }.getOrNull() ?: return
                while (iter.hasNext()) {
                    iter.next()
                }
            }
        }
    val options =
        CommandClientOptions().apply {
            addCommand(1)
            statusInterval = STATUS_POLL_MS
        }
    val client = CommandClient(handler, options)
    // Connect runs in its own coroutine so the timeout below is never held up by it. A failed
    // connect is swallowed and ends as false after the full 25 s.
    scope.launch(Dispatchers.IO) {
        runCatching { client.connect() }
    }
    try {
        // withTimeoutOrNull gives null on timeout and Unit on success, so the comparison turns
        // these into false and true.
        withTimeoutOrNull(OUTBOUND_READY_TIMEOUT_MS) {
            done.await()
        } != null
    } finally {
        // Disconnect errors are swallowed so they cannot replace the result or a cancellation.
        runCatching { client.disconnect() }
    }
}
