package com.cyrelix.vpn.application.port

import com.cyrelix.vpn.domain.model.SubscriptionInfo

/**
 * Decides whether connecting may go on.
 */
interface ISubscriptionGate {
    suspend fun hasActiveSubscription(): Boolean

    suspend fun getSubscription(): SubscriptionInfo
}
