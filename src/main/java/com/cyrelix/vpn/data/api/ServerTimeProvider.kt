/*
 * Estimates server wall-clock time. After a Date header is parsed, now equals the server time at
 * sync plus monotonic time elapsed since. Before any sync, it falls back to the device clock.
 */
package com.cyrelix.vpn.data.api

import android.os.SystemClock
import com.cyrelix.vpn.application.port.IServerTimeProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ServerTimeProvider(
    private val elapsedRealtimeProvider: () -> Long = { SystemClock.elapsedRealtime() },
    private val systemTimeProvider: () -> Long = { System.currentTimeMillis() }
) : IServerTimeProvider {

    @Volatile
    private var serverTimeAtSyncMs: Long = 0L

    // Long.MIN_VALUE means no server time has been received yet.
    @Volatile
    private var syncedAtElapsedRealtimeMs: Long = Long.MIN_VALUE

    override fun nowDate(): Date = Date(nowTimeMillis())

    override fun nowTimeMillis(): Long {
        val syncedAt = syncedAtElapsedRealtimeMs
        if (syncedAt == Long.MIN_VALUE) {
            return systemTimeProvider()
        }
        // Clamped at zero so the result never drops below the sync point. Example: a sync at
        // elapsed 1000 with server time 5000, read at elapsed 1300, gives 5300.
        val elapsed = (elapsedRealtimeProvider() - syncedAt).coerceAtLeast(0L)
        return serverTimeAtSyncMs + elapsed
    }

    override fun updateFromServerDateHeader(dateHeader: String?) {
        // Blank or unparseable headers keep the previous sync.
        val parsedServerMs = parseDateHeader(dateHeader) ?: return
        serverTimeAtSyncMs = parsedServerMs
        // Written after the server time, so a reader that sees this new mark also sees its time.
        syncedAtElapsedRealtimeMs = elapsedRealtimeProvider()
    }

    private fun parseDateHeader(dateHeader: String?): Long? {
        if (dateHeader.isNullOrBlank()) return null
        return runCatching {
            // Built per call because SimpleDateFormat instances are not thread-safe.
            val format = SimpleDateFormat(RFC_1123_PATTERN, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
                isLenient = false
            }
            format.parse(dateHeader)?.time
        }.getOrNull()
    }

    private companion object {
        const val RFC_1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz"
    }
}
