/*
 * Represents an authentication outcome: a token on success, a message on failure.
 */
package com.cyrelix.vpn.application.usecase

sealed class AuthenticationResult {
  data class Success(public val token: String) : AuthenticationResult()

  data class Failure(public val message: String) : AuthenticationResult()
}
