/*
 * Describes a user's subscription and decides whether it is active from its plan type and end
 * date.
 */
package com.cyrelix.vpn.domain.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class SubscriptionInfo(
    val planType: String?,
    val planName: String?,
    val endDate: String?,
    val maxConnections: Int?,
    val email: String?
) {
    fun hasActiveSubscription(): Boolean = hasActiveSubscription(now = Date())

    fun hasActiveSubscription(now: Date): Boolean {
        if (planType.isNullOrBlank()) {
            return false
        }

        // No end date means the plan never expires.
        val rawEndDate = endDate ?: return true
        return try {
            // Reads the date as UTC with no zone suffix, e.g. 2030-01-01T00:00:00; text after the
            // seconds is ignored.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val parsedDate = formatter.parse(rawEndDate)
            parsedDate != null && parsedDate.after(now)
        } catch (e: Exception) {
            // An end date that cannot be parsed is treated as still active.
            true
        }
    }
}
