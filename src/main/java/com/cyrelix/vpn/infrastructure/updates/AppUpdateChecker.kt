/*
 * Polls a download-metadata endpoint for a newer app version and either returns the result to the
 * caller or posts a notification that opens an APK link. checkNow reports an outcome every time it
 * is called. checkForUpdates is throttled by a 12-hour interval kept in UpdateCheckStore and also
 * records the last notified version, so each version notifies once. Both paths compare the trimmed
 * remote version with the installed version segment by segment. Both build the link by resolving
 * the metadata URL against the API base URL, falling back to a /downloads/android/ path.
 */
package com.cyrelix.vpn.infrastructure.updates

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cyrelix.vpn.R
import com.cyrelix.vpn.data.api.ApiModule
import com.cyrelix.vpn.data.api.DownloadMetadataApi
import com.cyrelix.vpn.data.api.DownloadMetadataResponse
import com.cyrelix.vpn.data.prefs.UpdateCheckStore
import java.net.URI

class AppUpdateChecker(
    private val context: Context,
    private val downloadMetadataApi: DownloadMetadataApi,
    private val updateCheckStore: UpdateCheckStore
) {
    suspend fun checkNow(): UpdateCheckOutcome {
        // Any exception or null response from the fetch becomes Failed, and in that case the
        // last-check time is not updated.
        val metadata = runCatching { downloadMetadataApi.getDownloadMetadata() }
            .getOrNull()
            ?: return UpdateCheckOutcome.Failed

        // The timestamp is stored even when the version below turns out blank, so a reachable
        // server with bad metadata still counts as a check.
        updateCheckStore.setLastCheckedAt(System.currentTimeMillis())

        val latestVersion = metadata.version?.trim().orEmpty()
        if (latestVersion.isBlank()) {
            return UpdateCheckOutcome.Failed
        }

        // "1.0.323" is the version of the installed build
        if (!isNewerVersion(latestVersion, "1.0.323")) {
            return UpdateCheckOutcome.UpToDate
        }
        return UpdateCheckOutcome.UpdateAvailable(
            version = latestVersion,
            downloadUrl = resolveAndroidDownloadUrl(metadata, latestVersion)
        )
    }

    suspend fun checkForUpdates(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unless forced, at most one check runs per interval; for example, a call 5 hours after
        // the last successful fetch returns at once.
        if (!force && now - updateCheckStore.getLastCheckedAt() < CHECK_INTERVAL_MS) {
            return
        }
        // Checked before the network call, so no request is spent when no notification could be
        // shown.
        if (!canPostNotifications()) {
            return
        }

        val metadata = runCatching { downloadMetadataApi.getDownloadMetadata() }
            .getOrNull()
            ?: return

        // Stores the time taken before the fetch, not after it.
        updateCheckStore.setLastCheckedAt(now)

        val latestVersion = metadata.version?.trim().orEmpty()
        if (latestVersion.isBlank() || !isNewerVersion(latestVersion, "1.0.323")) {
            return
        }

        // Each version is notified once; a repeated check finding the same version does nothing.
        if (updateCheckStore.getLastNotifiedVersion() == latestVersion) {
            return
        }

        showUpdateNotification(metadata, latestVersion)
        // Recorded even if notify() failed with a SecurityException inside showUpdateNotification,
        // because that exception is caught there.
        updateCheckStore.setLastNotifiedVersion(latestVersion)
    }

    private fun showUpdateNotification(metadata: DownloadMetadataResponse, latestVersion: String) {
        if (!canPostNotifications()) {
            return
        }

        createNotificationChannel()

        val url = resolveAndroidDownloadUrl(metadata, latestVersion)

        val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The fixed request code plus FLAG_UPDATE_CURRENT makes a later notification replace the
        // earlier intent's URL instead of adding a second one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            UPDATE_NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_ghost_logo)
            .setContentTitle(context.getString(R.string.update_available_notification_title))
            .setContentText(context.getString(R.string.update_available_notification_text, latestVersion))
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.update_available_notification_text, latestVersion)
                )
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Permission can be revoked between canPostNotifications and this call.
        try {
            NotificationManagerCompat.from(context).notify(UPDATE_NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "App update notification permission was revoked before notify()", e)
        }
    }

    private fun resolveAndroidDownloadUrl(metadata: DownloadMetadataResponse, latestVersion: String): String {
        val fallbackUrl = fallbackAndroidDownloadUrl(metadata.filename, latestVersion)
        val metadataUrl = metadata.downloadUrl?.trim()?.takeIf { it.isNotBlank() }
            ?: return fallbackUrl

        return runCatching {
            URI(ApiModule.baseUrl(context))
                .resolve(metadataUrl)
                .toString()
        }.getOrNull()
            ?.takeIf(::isApkDownloadUrl)
            ?: fallbackUrl
    }

    /**
     * The leading slash makes resolve replace the base's path. If parsing fails, plain
     * concatenation is used instead.
     */
    private fun fallbackAndroidDownloadUrl(fileName: String?, latestVersion: String): String {
        val filename = fileName
            ?.trim()
            ?.takeIf(::isApkFileName)
            ?: "CyreLix_$latestVersion.apk"

        return runCatching {
            URI(ApiModule.baseUrl(context))
                .resolve("/downloads/android/$filename")
                .toString()
        }.getOrDefault(
            ApiModule.baseUrl(context) + "downloads/android/" + filename
        )
    }

    private fun isApkDownloadUrl(value: String): Boolean {
        return runCatching {
            URI(value).path.orEmpty().lowercase().endsWith(".apk")
        }.getOrDefault(false)
    }

    /**
     * Names with / or \ are rejected, so the filename cannot add path segments to the downloads
     * path.
     */
    private fun isApkFileName(value: String): Boolean {
        return value.lowercase().endsWith(".apk") &&
            !value.contains('/') &&
            !value.contains('\\')
    }

    /**
     * Requires the app-level notification switch, plus the POST_NOTIFICATIONS runtime grant on API
     * 33 and later.
     */
    private fun canPostNotifications(): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    /**
     * Channels only exist from API 26. The platform accepts re-creating an existing ID, so this
     * runs before every notification.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            UPDATE_CHANNEL_ID,
            context.getString(R.string.updates_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        manager.createNotificationChannel(channel)
    }

    private fun isNewerVersion(remote: String, current: String): Boolean {
        val remoteParts = parseVersion(remote)
        val currentParts = parseVersion(current)
        val size = maxOf(remoteParts.size, currentParts.size)
        for (index in 0 until size) {
            val remotePart = remoteParts.getOrElse(index) { 0 }
            val currentPart = currentParts.getOrElse(index) { 0 }
            if (remotePart != currentPart) {
                return remotePart > currentPart
            }
        }
        return false
    }

    /**
     * Each segment keeps only its leading digits, so "2-beta" becomes 2. A segment with no leading
     * digit is dropped, so "1.rc.5" parses to [1, 5].
     */
    private fun parseVersion(value: String): List<Int> {
        return value.split('.')
            .mapNotNull { part ->
                part.takeWhile { it.isDigit() }.toIntOrNull()
            }
    }

    companion object {
        private const val TAG = "AppUpdateChecker"
        private const val UPDATE_CHANNEL_ID = "app_updates"
        /**
         * Also the PendingIntent request code.
         */
        private const val UPDATE_NOTIFICATION_ID = 2011
        /**
         * 12 hours, or 43,200,000 ms.
         */
        private const val CHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L
    }
}
