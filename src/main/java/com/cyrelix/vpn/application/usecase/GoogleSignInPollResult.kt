/*
 * Outcome of one sign-in poll: still pending, done, or failed with a message.
 */
package com.cyrelix.vpn.application.usecase

sealed class GoogleSignInPollResult {
    data object Pending : GoogleSignInPollResult()
    data object Success : GoogleSignInPollResult()
    data class Failure(val message: String) : GoogleSignInPollResult()
}
