/*
 * One sign-in poll outcome: Success may carry the account email, Failure always carries a message,
 * and Pending has no data.
 */
package com.cyrelix.vpn.application.usecase

sealed class GoogleBrowserSignInPollResult {
    data class Success(val accountEmail: String? = null) : GoogleBrowserSignInPollResult()
    data class Failure(val message: String) : GoogleBrowserSignInPollResult()
    data object Pending : GoogleBrowserSignInPollResult()
}
