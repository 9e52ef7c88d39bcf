/*
 * Copies the API subscription response field by field into SubscriptionInfo, renaming snake_case
 * fields, with no checks.
 */
package com.cyrelix.vpn.infrastructure.repository

import com.cyrelix.vpn.data.api.SubscriptionResponse
import com.cyrelix.vpn.domain.model.SubscriptionInfo

internal fun SubscriptionResponse.toDomain(): SubscriptionInfo = SubscriptionInfo(
    planType = plan_type,
    planName = plan_name,
    endDate = end_date,
    maxConnections = max_connections,
    email = email
)
