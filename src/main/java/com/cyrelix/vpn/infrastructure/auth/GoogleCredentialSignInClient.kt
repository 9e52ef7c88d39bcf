/*
 * Runs the Sign in with Google flow through Android Credential Manager and turns its outcome into
 * a GoogleCredentialResult. getGoogleIdTokenFromButton builds a sign-in option from the server
 * client ID and nonce and hands it to requestGoogleIdToken. That method shows the system UI from
 * the given activity and maps each credential exception to Cancelled, NoCredential or a Failure
 * with a user-facing message. parseGoogleCredential accepts only a Google ID token credential with
 * a non-blank token and returns it as Success. clearCredentialState is independent of the request
 * path and resets the stored credential state.
 */
package com.cyrelix.vpn.infrastructure.auth

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Requests a Google ID token through Android Credential Manager.
 */
class GoogleCredentialSignInClient(context: Context) {
    /**
     * Created once from the constructor context and shared by the request and clear calls.
     */
    private val credentialManager = CredentialManager.create(context)

    suspend fun getGoogleIdTokenFromButton(
        activity: Activity,
        serverClientId: String,
        nonce: String?,
    ): GoogleCredentialResult {
        // The nonce, when given, is placed in the issued ID token so the backend can tie the token
        // to this request.
        val option = GetSignInWithGoogleOption
            .Builder(serverClientId)
            .setNonce(nonce)
            .build()

        // A non-null message here means a NoCredentialException becomes a Failure with this text,
        // never NoCredential.
        return requestGoogleIdToken(
            activity = activity,
            option = option,
            noCredentialMessage = "No Google account is available on this device",
        )
    }

    suspend fun clearCredentialState() {
        // Exceptions thrown while clearing are not caught here and reach the caller.
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }

    private suspend fun requestGoogleIdToken(
        activity: Activity,
        option: CredentialOption,
        noCredentialMessage: String?,
    ): GoogleCredentialResult {
        return try {
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()
            // Suspends until the user completes or dismisses the system sheet, and the activity
            // serves as the UI context for it.
            val response = credentialManager.getCredential(
                context = activity,
                request = request,
            )
            parseGoogleCredential(response)
        } catch (e: GetCredentialCancellationException) {
            // User dismissal is reported as Cancelled with no log entry or message.
            GoogleCredentialResult.Cancelled
        } catch (e: NoCredentialException) {
            Log.w(TAG, "Google sign-in: no usable credential (check SHA fingerprint / OAuth client config): ${e.message}")
            noCredentialMessage?.let { GoogleCredentialResult.Failure(it) }
                ?: GoogleCredentialResult.NoCredential
        } catch (e: GetCredentialUnsupportedException) {
            Log.w(TAG, "Google sign-in unsupported on this device: ${e.message}")
            GoogleCredentialResult.Failure("Google sign-in is unavailable on this device")
        } catch (e: GetCredentialProviderConfigurationException) {
            Log.w(TAG, "Google sign-in provider misconfigured (missing credentials-play-services-auth?): ${e.message}")
            GoogleCredentialResult.Failure("Google sign-in is unavailable on this device")
        } catch (e: GetCredentialInterruptedException) {
            Log.w(TAG, "Google sign-in interrupted: ${e.message}")
            GoogleCredentialResult.Failure("Google sign-in was interrupted. Please try again.")
        } catch (e: GetCredentialException) {
            Log.w(TAG, "Google sign-in failed: type=${e.type} class=${e.javaClass.simpleName} message=${e.message}")
            GoogleCredentialResult.Failure("Google sign-in failed. Please try again.")
        }
    }

    private fun parseGoogleCredential(response: GetCredentialResponse): GoogleCredentialResult {
        val credential = response.credential
        // Google ID tokens arrive as a CustomCredential, so both the class and the type string are
        // checked before parsing.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return try {
                val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                // Trimmed before the blank check, so a whitespace-only token is treated as
                // missing.
                val idToken = googleCredential.idToken.trim()
                if (idToken.isBlank()) {
                    Log.w(TAG, "Google sign-in: credential returned a blank idToken")
                    GoogleCredentialResult.Failure("Google sign-in did not return a valid identity token")
                } else {
                    GoogleCredentialResult.Success(idToken = idToken)
                }
            } catch (e: GoogleIdTokenParsingException) {
                Log.w(TAG, "Google sign-in: idToken could not be parsed: ${e.message}")
                GoogleCredentialResult.Failure("Google sign-in response could not be parsed")
            }
        }

        // Reached for any other credential class, and for a CustomCredential with a different
        // type.
        Log.w(TAG, "Google sign-in: unexpected credential type=${credential.type}")
        return GoogleCredentialResult.Failure("Unsupported Google sign-in response")
    }

    private companion object {
        const val TAG = "GoogleSignIn"
    }
}
