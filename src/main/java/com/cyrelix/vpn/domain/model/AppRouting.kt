/*
 * The two routing choices used by KnownApp.recommendedRouting.
 */
package com.cyrelix.vpn.domain.model

enum class AppRouting {
    PROXY,
    BYPASS,
    ;
}
