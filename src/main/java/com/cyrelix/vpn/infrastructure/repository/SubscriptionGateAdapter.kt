/*
 * Answers subscription questions for the application layer by fetching the subscription from the
 * connect repository and mapping it to the domain model.
 */
package com.cyrelix.vpn.infrastructure.repository

import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.application.port.ISubscriptionGate
import com.cyrelix.vpn.data.api.ConnectRepository
import com.cyrelix.vpn.domain.model.SubscriptionInfo

class SubscriptionGateAdapter(
    private val connectRepository: ConnectRepository,
    private val serverTimeProvider: IServerTimeProvider
) : ISubscriptionGate {
    /**
     * Each call fetches again, and activity is judged against the provider's current date, not the
     * device clock.
     */
    override suspend fun hasActiveSubscription(): Boolean =
        connectRepository.getSubscription().toDomain().hasActiveSubscription(serverTimeProvider.nowDate())

    override suspend fun getSubscription(): SubscriptionInfo =
        connectRepository.getSubscription().toDomain()
}
