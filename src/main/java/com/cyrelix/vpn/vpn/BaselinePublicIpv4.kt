/*
 * Takes a snapshot of the baseline public IPv4 through the egress verifier, using the service's
 * application context.
 */
package com.cyrelix.vpn.vpn

import com.cyrelix.vpn.infrastructure.network.VpnEgressIpVerifier

internal suspend fun baselinePublicIpv4(service: CyreLixVpnService): String? = VpnEgressIpVerifier.snapshotBaselineIpv4(service.applicationContext)
