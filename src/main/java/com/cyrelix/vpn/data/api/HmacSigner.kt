/*
 * Computes request-signing values. sha256Hex turns a body into lowercase hex. sign joins method,
 * path, that hash, timestamp, nonce and device id with pipes. It returns the HMAC-SHA256 of that
 * string as unwrapped standard Base64, under a key given as base64url.
 */
package com.cyrelix.vpn.data.api

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSigner {

    fun sha256Hex(body: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun sign(
        method: String,
        path: String,
        bodyHash: String,
        timestamp: String,
        nonce: String,
        deviceId: String,
        keyBase64Url: String
    ): String {
        // Any change to field order or separator changes every signature produced.
        val canonical = "$method|$path|$bodyHash|$timestamp|$nonce|$deviceId"
        val keyBytes = base64UrlDecode(keyBase64Url)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        return Base64.encodeToString(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun base64UrlDecode(input: String): ByteArray {
        val normalized = input
            .replace('-', '+')
            .replace('_', '/')
            .let {
                // Restores stripped padding: a 22-character key gets "==", a 23-character one gets
                // "=", and remainder 1 is left unchanged.
                when (it.length % 4) {
                    2 -> "$it=="
                    3 -> "$it="
                    else -> it
                }
            }
        return Base64.decode(normalized, Base64.DEFAULT)
    }
}
