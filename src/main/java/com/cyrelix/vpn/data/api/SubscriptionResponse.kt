/*
 * Subscription details from the API, with every field nullable.
 */
package com.cyrelix.vpn.data.api

data class SubscriptionResponse(
    val plan_type: String?,
    val plan_name: String?,
    val end_date: String?,
    val max_connections: Int?,
    val email: String?
)
