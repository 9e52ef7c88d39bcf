/*
 * Turns libbox's cumulative traffic totals into per-interval deltas and posts them to the
 * telemetry API. start() replaces any previous client and connects a new one that requests status
 * every 60 s. Each writeStatus snapshot is handled in an IO coroutine. The first usable snapshot
 * after a start only sets the baseline, and later ones post the difference from the previous
 * totals. The baseline fields are shared between these coroutines and stop(), and they are guarded
 * by synchronized(this).
 */
package com.cyrelix.vpn.infrastructure.libbox

import android.util.Log
import com.cyrelix.vpn.BuildConfig
import com.cyrelix.vpn.data.api.MeApi
import com.cyrelix.vpn.data.api.TelemetryIngestRequest
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Periodically reads libbox status and forwards traffic deltas to the [MeApi] telemetry ingest.
 */
class LibboxTrafficTelemetryClient(
    private val scope: CoroutineScope,
    private val meApi: MeApi,
) : CommandClientHandler {
    /**
     * Holds the current client, or null when stopped. Only start and stop change it, and neither
     * takes the lock.
     */
    private var client: CommandClient? = null
    /**
     * These hold the totals from the last snapshot, used as the subtraction base. They count only
     * once baselineReady is true.
     */
    private var lastUpTotal = 0L
    private var lastDownTotal = 0L
    private var baselineReady = false

    fun start() {
        // Stopping first disconnects any earlier client and resets the baseline, so calling start
        // twice leaves one live client.
        stop()
        val options = CommandClientOptions().apply {
            addCommand(1)
            statusInterval = 60_000L
        }
        val c = CommandClient(this, options)
        client = c
        // A connect failure is only logged. The client stays assigned, so a later stop still
        // disconnects it.
        scope.launch(Dispatchers.IO) {
            runCatching { c.connect() }
                .onFailure { Log.w(TAG, "CommandClient.connect failed", it) }
        }
    }

    fun stop() {
        val c = client ?: return
        client = null
        runCatching { c.disconnect() }
        synchronized(this) {
            baselineReady = false
            lastUpTotal = 0L
            lastDownTotal = 0L
        }
    }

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
        // Snapshots without traffic data neither set nor advance the baseline.
        if (!msg.trafficAvailable) return
        val up = msg.uplinkTotal
        val down = msg.downlinkTotal
        scope.launch(Dispatchers.IO) {
            val deltas = synchronized(this@LibboxTrafficTelemetryClient) {
                // On the first snapshot, totals of 5000 up and 20000 down are only stored. A next
                // snapshot of 5600 and 21000 then posts 600 and 1000.
                if (!baselineReady) {
                    lastUpTotal = up
                    lastDownTotal = down
                    baselineReady = true
                    return@launch
                }
                // If totals drop, for example from 5000 to 100, the delta becomes 0 instead of
                // -4900, and 100 becomes the new base.
                val du = (up - lastUpTotal).coerceAtLeast(0L)
                val dd = (down - lastDownTotal).coerceAtLeast(0L)
                lastUpTotal = up
                lastDownTotal = down
                du to dd
            }
            // Nothing is posted when neither total changed.
            if (deltas.first == 0L && deltas.second == 0L) return@launch
            // The request runs outside the lock, so other snapshots can update totals meanwhile.
            // On failure the delta is logged and dropped, since the baseline has already advanced.
            runCatching {
                meApi.postTelemetry(
                    TelemetryIngestRequest(
                        deltas.first,
                        deltas.second,
                        "android",
                        BuildConfig.VERSION_NAME,
                    ),
                )
            }.onFailure { Log.w(TAG, "postTelemetry failed", it) }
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

    companion object {
        private const val TAG = "TrafficTelemetry"
    }
}
