package com.cyrelix.vpn.infrastructure.network

/**
 * Outcome of a DPI diagnostic run, decided from the control and target probes.
 */
enum class DpiDiagnosticVerdict {
    NoFilteringDetected,
    PossibleFiltering,
    NetworkUnavailable
}
