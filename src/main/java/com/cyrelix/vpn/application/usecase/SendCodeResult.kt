/*
 * Sending a code either fails with a message or returns a resend cooldown in seconds.
 */
package com.cyrelix.vpn.application.usecase

sealed class SendCodeResult {
    data class Success(val resendCooldownSeconds: Int) : SendCodeResult()
    data class Failure(val message: String) : SendCodeResult()
}
