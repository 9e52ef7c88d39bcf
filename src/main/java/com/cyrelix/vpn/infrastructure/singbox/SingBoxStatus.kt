/*
 * Lifecycle states of the sing-box process; Failed carries exit details and recent output.
 */
package com.cyrelix.vpn.infrastructure.singbox

sealed class SingBoxStatus {
    data object Idle : SingBoxStatus()
    data object Starting : SingBoxStatus()
    data object Running : SingBoxStatus()
    data class Failed(val message: String) : SingBoxStatus()
}
