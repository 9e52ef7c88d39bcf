/*
 * Starting sign-in either fails with a message or yields a URL, flow ID and poll interval in
 * milliseconds.
 */
package com.cyrelix.vpn.application.usecase

sealed class GoogleSignInStartResult {
    data class Success(val url: String, val flowId: String, val pollIntervalMs: Int) : GoogleSignInStartResult()
    data class Failure(val message: String) : GoogleSignInStartResult()
}
