/*
 * Checks a fixed set of HTTPS endpoints in parallel to tell a dead network apart from possible
 * filtering of particular sites. run starts every probe on the IO dispatcher and waits for all of
 * them. Control probes decide whether the network works at all, and target failures count as
 * possible filtering only when some control succeeded. Each probe is one blocking GET on the
 * shared client; IO and runtime exceptions become failed results instead of cancelling the batch.
 */
package com.cyrelix.vpn.infrastructure.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client caps connect and read at 5 s each, and the whole call, redirects included, at
 * 8 s.
 */
class DpiDiagnosticService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(5L, TimeUnit.SECONDS)
        .callTimeout(8L, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build(),
) {
    suspend fun run(): DpiDiagnosticResult = coroutineScope {
        val results = probes.map { probe ->
            async(Dispatchers.IO) { runProbe(probe) }
        }.awaitAll()
        val controlsOk = results.any { it.isControl && it.success }
        val targetFailures = results.count { !it.isControl && !it.success }
        // For example, if both controls fail the verdict is NetworkUnavailable whatever the
        // targets did. If one control passes and only Telegram fails, the verdict is
        // PossibleFiltering with failedTargetCount 1.
        val verdict = when {
            !controlsOk -> DpiDiagnosticVerdict.NetworkUnavailable
            targetFailures > 0 -> DpiDiagnosticVerdict.PossibleFiltering
            else -> DpiDiagnosticVerdict.NoFilteringDetected
        }
        DpiDiagnosticResult(
            verdict = verdict,
            failedTargetCount = targetFailures,
            probes = results,
        )
    }

    private fun runProbe(probe: Probe): DpiDiagnosticProbeResult {
        val started = System.nanoTime()
        return try {
            val request = Request.Builder()
                .url(probe.url)
                .header("User-Agent", "CyreLixVPN/DpiCheck")
                .get()
                .build()
            // use closes the response; the body is never read, so only the status code decides the
            // outcome.
            client.newCall(request).execute().use { response ->
                val elapsed = (System.nanoTime() - started) / 1_000_000L
                DpiDiagnosticProbeResult(
                    name = probe.name,
                    url = probe.url,
                    isControl = probe.isControl,
                    // Any response below 5xx means the host was reachable.
                    success = response.code in 200..499,
                    statusCode = response.code,
                    elapsedMilliseconds = elapsed,
                    detail = "HTTP ${response.code}",
                )
            }
        } catch (exception: IOException) {
            failedProbe(probe, started, exception.javaClass.simpleName)
        } catch (exception: RuntimeException) {
            failedProbe(probe, started, exception.javaClass.simpleName)
        }
    }

    /**
     * Records a probe that got no response, timing it the same way as a success. A blank detail,
     * such as an anonymous exception's empty simpleName, becomes "failed".
     */
    private fun failedProbe(
        probe: Probe,
        started: Long,
        detail: String,
    ): DpiDiagnosticProbeResult {
        val elapsed = (System.nanoTime() - started) / 1_000_000L
        return DpiDiagnosticProbeResult(
            name = probe.name,
            url = probe.url,
            isControl = probe.isControl,
            success = false,
            statusCode = null,
            elapsedMilliseconds = elapsed,
            detail = detail.ifBlank { "failed" },
        )
    }

    private data class Probe(
        val name: String,
        val url: String,
        val isControl: Boolean,
    )

    companion object {
        /**
         * On a working network the controls answer with a bare 204; the other entries are the
         * targets whose failures suggest filtering.
         */
        private val probes = listOf(
            Probe("Google 204", "https://www.google.com/generate_204", isControl = true),
            Probe("Cloudflare 204", "https://cp.cloudflare.com/generate_204", isControl = true),
            Probe("Telegram", "https://telegram.org/", isControl = false),
            Probe("Discord", "https://discord.com/", isControl = false),
            Probe("YouTube", "https://www.youtube.com/generate_204", isControl = false),
            Probe("GitHub", "https://github.com/", isControl = false),
        )
    }
}
