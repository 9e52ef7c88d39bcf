/*
 * Turns a raw connection error into text fit to show the user. Blank messages, and messages
 * containing any technical marker, become one generic retry string; all other messages are shown
 * trimmed.
 */
package com.cyrelix.vpn.infrastructure.error

import android.content.Context
import com.cyrelix.vpn.R

object ConnectionErrorMessages {
    fun userFacing(context: Context, message: String): String {
        val normalized = message.trim()
        if (normalized.isBlank()) {
            return context.getString(R.string.connection_failed_try_again)
        }
        return if (isTechnicalConnectionError(normalized)) {
            context.getString(R.string.connection_failed_try_again)
        } else {
            normalized
        }
    }

    private fun isTechnicalConnectionError(message: String): Boolean {
        val normalized = message.lowercase()
        val technicalMarkers = listOf(
            "sing-box",
            "libbox",
            "srsp",
            "fatal",
            "enable_deprecated",
            "stacktrace",
            "stack trace",
            ".go:",
            "runtime.",
            "failed to start",
            "route did not become ready",
            "tun interface",
            "local proxy",
            "outbound",
            "protocol",
            "credentials",
            "app not ready",
            "crashed",
        )
        // Matching is a plain substring search, case-insensitive because the message is lowercased
        // and every marker is already lowercase. For example, "Sing-Box fatal at x.go:12" is
        // replaced, while "Subscription expired" is shown unchanged.
        return technicalMarkers.any(normalized::contains)
    }
}
