/*
 * Combined verdict, failed non-control target count and each probe's outcome.
 */
package com.cyrelix.vpn.infrastructure.network

data class DpiDiagnosticResult(
    val verdict: DpiDiagnosticVerdict,
    val failedTargetCount: Int,
    val probes: List<DpiDiagnosticProbeResult>
)
