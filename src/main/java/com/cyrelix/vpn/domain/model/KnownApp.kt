/*
 * A known app's identity, category and recommended routing, with an optional routingNoteKey.
 */
package com.cyrelix.vpn.domain.model

data class KnownApp(
    val packageName: String,
    val displayName: String,
    val category: AppCategory,
    val recommendedRouting: AppRouting,
    val routingNoteKey: String? = null,
)
