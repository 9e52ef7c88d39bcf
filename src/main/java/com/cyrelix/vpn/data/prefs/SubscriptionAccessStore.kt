package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * The sandbox-premium flag of sandbox builds. It is a flag of its own: the subscription check
 * does not read it.
 */
class SubscriptionAccessStore(context: Context) {
    private val prefs = context.getSharedPreferences("subscription_access", Context.MODE_PRIVATE)

    // Held as Compose state, so a screen that reads it redraws when it changes.
    private val sandboxPremium = mutableStateOf(prefs.getBoolean(SANDBOX_PREMIUM_KEY, false))

    val isSandboxPremiumEnabled: Boolean
        get() = sandboxPremium.value

    fun setSandboxPremiumEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(SANDBOX_PREMIUM_KEY, enabled).apply()
        sandboxPremium.value = enabled
    }

    private companion object {
        const val SANDBOX_PREMIUM_KEY = "sandbox_premium_enabled"
    }
}
