/*
 * One poll outcome: Success carries an AuthResult, Failure an optional error code, and Pending
 * means no result yet.
 */
package com.cyrelix.vpn.application.port

sealed class GoogleBrowserAuthPollResult {
    data class Success(val auth: AuthResult) : GoogleBrowserAuthPollResult()
    data class Failure(val errorCode: String?) : GoogleBrowserAuthPollResult()
    data object Pending : GoogleBrowserAuthPollResult()
}
