/*
 * Request body listing domains, with source defaulting to "android" but allowed to be null.
 */
package com.cyrelix.vpn.data.api

data class AnalyticsDomainsRequest(
    val domains: List<String>,
    val source: String? = "android"
)
