/*
 * Builds sing-box JSON configuration strings for two entry paths. generateTunConfig produces a
 * full-tunnel setup with one proxy outbound taken from credentials.preferredProtocol.
 * generateProxyConfig produces a split setup whose outbounds come from createOutboundSet, which
 * may put several protocols behind a urltest group. Both entry points assemble the same five
 * sections (log, dns, inbounds, outbounds, route) from private builders and pass a RoutingMode so
 * the DNS and route builders pick matching variants. DNS servers, route rules and outbound detours
 * refer to each other by tag, so the "direct", PROXY_TAG and bootstrap DNS tags must be emitted
 * wherever they are referenced.
 */
package com.cyrelix.vpn.infrastructure.singbox

import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.Hysteria2Creds
import com.cyrelix.vpn.domain.model.TelegramClientPackages
import com.cyrelix.vpn.domain.model.TuicCreds
import com.cyrelix.vpn.domain.model.VlessCreds
import com.cyrelix.vpn.domain.model.VpnProtocol
import com.cyrelix.vpn.domain.model.VpnServer
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants and pure builder functions with no mutable state, so the public generators
 * can be called in any order and repeatedly.
 */
object SingBoxConfigGenerator {
    /**
     * Tag of the main proxy outbound. When several protocols are built it names the urltest group
     * instead of a single server, and in both cases route final points at it.
     */
    private const val PROXY_TAG = "proxy"
    private const val REMOTE_DNS_TAG = "dns-remote"
    private const val BOOTSTRAP_DNS_TAG = "dns-bootstrap"
    private const val TELEGRAM_DNS_TAG = "dns-telegram"
    private const val GEO_DIRECT_DNS_TAG = "dns-geo-direct"
    /**
     * Used with the system stack when vpnFullTunnelLegacy316 is false; TUN_MTU_VPN_LEGACY goes
     * with the gvisor stack on the full-tunnel path.
     */
    private const val TUN_MTU = 1280
    private const val TUN_MTU_VPN_LEGACY = 9000
    private const val REMOTE_DOH_TLS_SERVER_NAME = "dns.google"
    private const val REMOTE_DOH_ADDRESS = "8.8.8.8"
    private const val DEFAULT_PROXY_LISTEN_HOST = "127.0.0.1"
    private const val URLTEST_PROBE_URL = "https://cp.cloudflare.com"
    private const val URLTEST_INTERVAL = "90s"
    private const val URLTEST_TOLERANCE = 150
    private const val DNS_STRATEGY = "prefer_ipv4"
    private const val BOOTSTRAP_DNS_ADDRESS = "8.8.8.8" // DNS for bootstrap resolution of VPN server hostnames
    private const val REMOTE_DNS_TUN_TCP_HOST = "1.1.1.1"
    private const val REMOTE_DNS_TUN_TCP_PORT = 53
    private const val TELEGRAM_DOH_TLS_SERVER_NAME = "one.one.one.one"
    private const val TELEGRAM_DOH_ADDRESS = "1.1.1.1"
    private const val GEO_DIRECT_DNS_ADDRESS = "9.9.9.9"

    /**
     * Reused for both a route rule and a DNS rule in split mode, so traffic and lookups from these
     * packages follow the same telegram outbound.
     */
    private val TELEGRAM_PACKAGE_NAMES = TelegramClientPackages.DEFAULT_VPN_DISALLOW_LIST

    /**
     * Each suffix has a leading dot. They are matched only in split mode, both when routing to the
     * telegram outbound and when resolving through TELEGRAM_DNS_TAG.
     */
    private val TELEGRAM_DNS_DOMAIN_SUFFIXES = listOf(
        ".telegram.org",
        ".telegram-cdn.org",
        ".t.me",
        ".telegra.ph",
        ".telegram.me",
        ".telegram.dog",
        ".telesco.pe",
        ".stel.com",
    )

    /**
     * These suffixes are sent to the direct outbound and resolved by the GEO_DIRECT_DNS_TAG
     * server, and only in ProxySplit.
     */
    private val DIRECT_RU_DOMAIN_SUFFIXES = listOf(
        ".ru",
        ".su",
        ".xn--p1ai",
    )

    /**
     * This order sets the order of urltest members. When urltest is disabled, the first available
     * entry becomes the default tag.
     */
    private val GENERAL_PROTOCOL_PREFERENCE = listOf(
        VpnProtocol.Vless,
        VpnProtocol.Hysteria2,
        VpnProtocol.Tuic,
    )
    /**
     * Picks the one outbound used by the telegram rules. For example, with only Tuic and Vless
     * available, Tuic wins because Hysteria2 is absent.
     */
    private val TELEGRAM_PROTOCOL_PREFERENCE = listOf(
        VpnProtocol.Hysteria2,
        VpnProtocol.Tuic,
        VpnProtocol.Vless,
    )
    /**
     * A single /30 IPv4 TUN address. It is the default in full-tunnel mode and is always used for
     * the platform-proxy TUN.
     */
    private val DEFAULT_TUN_ADDRESSES = listOf("100.64.0.1/30")

    /**
     * Private, link-local and unique-local ranges are kept out of the TUN routes, so LAN traffic
     * bypasses the tunnel.
     */
    private val PRIVATE_ROUTE_EXCLUDES_NO_LOOPBACK = arrayOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "169.254.0.0/16",
        "fc00::/7",
        "fe80::/10",
    )

    private val PRIVATE_ROUTE_EXCLUDES_WITH_LOOPBACK = PRIVATE_ROUTE_EXCLUDES_NO_LOOPBACK + arrayOf(
        "127.0.0.0/8",
    )

    /**
     * Chooses the DNS and route variant: TunFull comes from generateTunConfig and ProxySplit from
     * generateProxyConfig.
     */
    private enum class RoutingMode {
        TunFull,
        ProxySplit,
    }

    /**
     * Builds a full-tunnel config in which everything except hijacked DNS goes to one proxy
     * outbound built for the preferred protocol. The direct outbound exists for the DNS server
     * detours. Throws IllegalArgumentException when credentials have no preferred protocol or lack
     * that protocol's host.
     */
    fun generateTunConfig(
        server: VpnServer,
        credentials: ConnectionCredentials,
        tunInterfaceName: String = "cyrelix-tun",
        tunAddresses: List<String> = DEFAULT_TUN_ADDRESSES,
        strictRoute: Boolean = true,
        excludedPackages: List<String> = emptyList()
    ): String {
        val preferredProtocol = credentials.preferredProtocol
            ?: throw IllegalArgumentException("No valid protocol in credentials")

        // The same host feeds the DNS bootstrap rule and the outbound server field. A hostname
        // therefore gets both a dns-bootstrap domain rule and a domain_resolver on the outbound.
        val serverAddress = getOutboundServerHost(preferredProtocol, credentials)
            ?: throw IllegalArgumentException("Missing server host for $preferredProtocol")

        return JSONObject().apply {
            put("log", JSONObject().apply {
                put("level", getSingBoxLogLevel())
            })
            put("dns", createDnsConfig(
                outboundServerHosts = listOf(serverAddress),
                telegramOutboundTag = PROXY_TAG,
                routingMode = RoutingMode.TunFull,
            ))
            put("inbounds", JSONArray().apply {
                // A null systemHttpProxyPort together with vpnFullTunnelLegacy316 = true selects
                // the gvisor stack, TUN_MTU_VPN_LEGACY, no auto_redirect and route excludes
                // without loopback.
                put(createTunInbound(
                    interfaceName = tunInterfaceName,
                    addresses = tunAddresses,
                    strictRoute = strictRoute,
                    excludedPackages = excludedPackages,
                    systemHttpProxyPort = null,
                    vpnFullTunnelLegacy316 = true,
                ))
            })
            put("outbounds", JSONArray().apply {
                put(createOutbound(preferredProtocol, credentials, serverAddress, PROXY_TAG))
                // Must be present because both DNS servers in the TunFull DNS config detour
                // through the tag "direct".
                put(createDirectOutbound())
            })
            // Both tags are PROXY_TAG here, since this config holds only one proxy outbound.
            put("route", createRouteConfig(
                routingMode = RoutingMode.TunFull,
                defaultOutboundTag = PROXY_TAG,
                telegramOutboundTag = PROXY_TAG,
            ))
        }.toString(2)
    }

    /**
     * @param usePlatformHttpProxy Android Q+: TUN + `inbound.platform.http_proxy` + mixed on 127.0.0.1.
     */
    fun generateProxyConfig(
        server: VpnServer,
        credentials: ConnectionCredentials,
        listenHost: String = DEFAULT_PROXY_LISTEN_HOST,
        listenPort: Int,
        usePlatformHttpProxy: Boolean = false,
        excludedPackages: List<String> = emptyList()
    ): String {
        // Always asks for the urltest group. If only one protocol is available, createOutboundSet
        // instead returns a single outbound tagged PROXY_TAG and no group.
        val outboundSet = createOutboundSet(credentials, enableGeneralUrlTest = true)

        return JSONObject().apply {
            put("log", JSONObject().apply {
                put("level", getSingBoxLogLevel())
            })
            put("dns", createDnsConfig(
                outboundServerHosts = outboundSet.bootstrapHosts,
                telegramOutboundTag = outboundSet.telegramOutboundTag,
                routingMode = RoutingMode.ProxySplit,
            ))
            put("inbounds", JSONArray().apply {
                if (usePlatformHttpProxy) {
                    // A zero or negative port would leave the system proxy pointing at no
                    // listener, so it is rejected before any inbound is built. The non-platform
                    // branch does no such check.
                    if (listenPort <= 0) {
                        throw IllegalArgumentException(
                            "Proxy mode on Android Q+ requires a free TCP port for 127.0.0.1 mixed + system HTTP proxy."
                        )
                    }
                    put(createTunInbound(
                        interfaceName = "cyrelix-tun",
                        addresses = DEFAULT_TUN_ADDRESSES,
                        strictRoute = false,
                        excludedPackages = excludedPackages,
                        systemHttpProxyPort = listenPort,
                        vpnFullTunnelLegacy316 = false,
                    ))
                    // listenHost is not used in this branch. The mixed inbound binds
                    // DEFAULT_PROXY_LISTEN_HOST, the same host the TUN inbound's http_proxy names.
                    put(createMixedInbound(listenHost = DEFAULT_PROXY_LISTEN_HOST, listenPort = listenPort))
                } else {
                    put(createMixedInbound(
                        listenHost = listenHost,
                        listenPort = listenPort,
                    ))
                }
            })
            put("outbounds", JSONArray().apply {
                // Copies the prepared outbounds in their order, then appends direct, which the
                // split-mode DNS servers and direct route rules reference.
                for (index in 0 until outboundSet.outbounds.length()) {
                    put(outboundSet.outbounds.getJSONObject(index))
                }
                put(createDirectOutbound())
            })
            put("route", createRouteConfig(
                routingMode = RoutingMode.ProxySplit,
                defaultOutboundTag = outboundSet.defaultOutboundTag,
                telegramOutboundTag = outboundSet.telegramOutboundTag,
            ))
        }.toString(2)
    }

    /**
     * Get the server hostname for the selected outbound (used for DNS bootstrap).
     */
    private fun getOutboundServerHost(protocol: VpnProtocol, credentials: ConnectionCredentials): String? {
        // Returns null for a protocol other than the three handled here, or when that protocol's
        // credential object is absent. Callers turn null into IllegalArgumentException.
        return when (protocol) {
            VpnProtocol.Vless -> credentials.vless?.host
            VpnProtocol.Hysteria2 -> credentials.hysteria2?.host
            VpnProtocol.Tuic -> credentials.tuic?.host
            else -> null
        }
    }

    private fun createOutbound(
        protocol: VpnProtocol,
        credentials: ConnectionCredentials,
        serverAddress: String,  // Actual address (IP or hostname as needed)
        tag: String
    ): JSONObject {
        // Dispatches to the protocol's builder. A missing credential object and an unhandled
        // protocol both end in IllegalArgumentException naming the protocol.
        return when (protocol) {
            VpnProtocol.Vless -> credentials.vless?.let {
                createVlessOutbound(it, serverAddress, tag)
            }
            VpnProtocol.Hysteria2 -> credentials.hysteria2?.let {
                createHysteria2Outbound(it, serverAddress, tag)
            }
            VpnProtocol.Tuic -> credentials.tuic?.let {
                createTuicOutbound(it, serverAddress, tag)
            }
            else -> null
        } ?: throw IllegalArgumentException("Missing credentials for $protocol")
    }
    
    /**
     * Check if the string is a valid IP address (not a hostname).
     */
    private fun isValidIpAddress(host: String): Boolean {
        return try {
            InetAddress.getByName(host).hostAddress == host
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Used both as an outbound domain_resolver and as the route default_domain_resolver. It names
     * BOOTSTRAP_DNS_TAG, which both DNS variants define, with the prefer_ipv4 strategy.
     */
    private fun createBootstrapDomainResolver(): JSONObject {
        return JSONObject().apply {
            put("server", BOOTSTRAP_DNS_TAG)
            put("strategy", DNS_STRATEGY)
        }
    }

    private fun createHysteria2Outbound(creds: Hysteria2Creds, server: String, tag: String): JSONObject {
        // TLS SNI - use serverName if provided, else host if it's a hostname, else the dialed server
        val serverName = creds.serverName.takeIf { !it.isNullOrBlank() } 
            ?: creds.host.takeIf { !isValidIpAddress(it) }
            ?: server
        
        return JSONObject().apply {
            put("type", "hysteria2")
            put("tag", tag)
            put("server", server)
            put("server_port", creds.port)
            put("password", creds.password)
            put("domain_strategy", DNS_STRATEGY)
            // A hostname server is resolved through the bootstrap DNS
            if (!isValidIpAddress(server)) {
                put("domain_resolver", createBootstrapDomainResolver())
            }
            put("connect_timeout", "12s")
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", serverName)
                put("insecure", false)
                put("alpn", JSONArray().put("h3"))
            })
            // Add obfuscation if specified
            if (!creds.obfs.isNullOrBlank()) {
                put("obfs", JSONObject().apply {
                    put("type", creds.obfs)
                    // When obfs is set but obfsPassword is null, an empty password string is
                    // written rather than leaving the key out.
                    put("password", creds.obfsPassword ?: "")
                })
            }
        }
    }

    private fun createTuicOutbound(creds: TuicCreds, server: String, tag: String): JSONObject {
        // TLS SNI - use serverName if provided, or host if it's a hostname (not IP)
        val serverName = creds.serverName ?: if (isValidIpAddress(creds.host)) null else creds.host
        
        // Builds a tuic outbound with congestion control defaulting to bbr. Unlike the other two
        // builders, an empty but non-null serverName is kept as the SNI. When host is an IP and
        // serverName is null, the SNI is creds.host rather than the dialed server.
        return JSONObject().apply {
            put("type", "tuic")
            put("tag", tag)
            put("server", server)
            put("server_port", creds.port)
            put("uuid", creds.uuid)
            put("password", creds.password)
            put("domain_strategy", DNS_STRATEGY)
            // A hostname server is resolved through the bootstrap DNS
            if (!isValidIpAddress(server)) {
                put("domain_resolver", createBootstrapDomainResolver())
            }
            put("congestion_control", creds.congestionControl ?: "bbr")
            put("udp_relay_mode", "native")
            put("zero_rtt_handshake", true)
            put("heartbeat", "8s")
            put("connect_timeout", "12s")
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", serverName ?: creds.host)
                put("insecure", false)
                put("alpn", JSONArray().put("h3"))
            })
        }
    }

    /**
     * Builds a vless outbound with uTLS fingerprinting, defaulting to chrome. The SNI falls back
     * in the same order as in the hysteria2 builder.
     */
    private fun createVlessOutbound(creds: VlessCreds, server: String, tag: String): JSONObject {
        // TLS SNI - use serverName if provided, else host if it's a hostname, else the dialed server
        val serverName = creds.serverName.takeIf { !it.isNullOrBlank() }
            ?: creds.host.takeIf { !isValidIpAddress(it) }
            ?: server

        return JSONObject().apply {
            put("type", "vless")
            put("tag", tag)
            put("server", server)
            put("server_port", creds.port)
            put("uuid", creds.uuid)
            put("domain_strategy", DNS_STRATEGY)
            // flow is written only when non-blank, so an empty flow leaves the key out entirely.
            if (!creds.flow.isNullOrBlank()) {
                put("flow", creds.flow)
            }
            // VLESS XUDP uses packet_encoding=xudp.
            put("packet_encoding", "xudp")
            // A hostname server is resolved through the bootstrap DNS
            if (!isValidIpAddress(server)) {
                put("domain_resolver", createBootstrapDomainResolver())
            }
            put("connect_timeout", "12s")

            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", serverName)
                put("utls", JSONObject().apply {
                    put("enabled", true)
                    put("fingerprint", creds.fingerprint ?: "chrome")
                })

                // REALITY handling
                if (!creds.publicKey.isNullOrBlank()) {
                    // Reached only with a non-blank publicKey. short_id is optional inside the
                    // reality block and is omitted when blank.
                    put("reality", JSONObject().apply {
                        put("enabled", true)
                        put("public_key", creds.publicKey)
                        if (!creds.shortId.isNullOrBlank()) {
                            put("short_id", creds.shortId)
                        }
                    })
                }
            })
        }
    }

    /**
     * Serves both entry points. vpnFullTunnelLegacy316 chooses between the full-tunnel profile
     * (gvisor, TUN_MTU_VPN_LEGACY, no auto_redirect) and the platform-proxy profile (system stack,
     * TUN_MTU, auto_redirect).
     */
    private fun createTunInbound(
        interfaceName: String,
        addresses: List<String>,
        strictRoute: Boolean,
        excludedPackages: List<String>,
        systemHttpProxyPort: Int?,
        vpnFullTunnelLegacy316: Boolean,
    ): JSONObject {
        // Loopback is excluded only when the platform HTTP proxy points at 127.0.0.1
        val routeExcludes = when {
            // Checked first, so full-tunnel configs never exclude loopback even if a port were
            // passed. For example, generateProxyConfig with port 1080 fails this check, matches
            // the next branch and gets the WITH_LOOPBACK list.
            vpnFullTunnelLegacy316 -> PRIVATE_ROUTE_EXCLUDES_NO_LOOPBACK
            systemHttpProxyPort != null && systemHttpProxyPort > 0 -> PRIVATE_ROUTE_EXCLUDES_WITH_LOOPBACK
            else -> PRIVATE_ROUTE_EXCLUDES_NO_LOOPBACK
        }

        return JSONObject().apply {
            put("type", "tun")
            put("tag", "tun-in")
            put("interface_name", interfaceName)
            put("address", JSONArray().apply { addresses.forEach { put(it) } })
            if (vpnFullTunnelLegacy316) {
                put("mtu", TUN_MTU_VPN_LEGACY)
                put("stack", "gvisor")
            } else {
                put("mtu", TUN_MTU)
                put("stack", "system")
            }
            put("auto_route", true)
            if (!vpnFullTunnelLegacy316) {
                put("auto_redirect", true)
            }
            put("strict_route", strictRoute)
            put("route_exclude_address", JSONArray().apply {
                routeExcludes.forEach { put(it) }
            })
            // exclude_package is omitted when the list is empty rather than written as an empty
            // array.
            if (excludedPackages.isNotEmpty()) {
                put("exclude_package", JSONArray().apply {
                    excludedPackages.forEach { put(it) }
                })
            }
            put("sniff", true)
            put("sniff_override_destination", false)
            // A null, zero or negative port omits the platform block. A positive port points the
            // OS HTTP proxy at DEFAULT_PROXY_LISTEN_HOST on that port, with an empty bypass list.
            if (systemHttpProxyPort != null && systemHttpProxyPort > 0) {
                put("platform", JSONObject().apply {
                    put("http_proxy", JSONObject().apply {
                        put("enabled", true)
                        put("server", DEFAULT_PROXY_LISTEN_HOST)
                        put("server_port", systemHttpProxyPort)
                        put("bypass_domain", JSONArray())
                    })
                })
            }
        }
    }

    /**
     * Builds a mixed listener with an empty users array. Sniffing is on, but sniffed domains do
     * not replace the original destination.
     */
    private fun createMixedInbound(listenHost: String, listenPort: Int): JSONObject {
        return JSONObject().apply {
            put("type", "mixed")
            put("tag", "proxy-in")
            put("listen", listenHost)
            put("listen_port", listenPort)
            put("users", JSONArray())
            put("sniff", true)
            put("sniff_override_destination", false)
        }
    }

    /**
     * Builds the outbound tagged "direct" that DNS detours and direct route rules refer to; both
     * entry points append it after the proxy outbounds.
     */
    private fun createDirectOutbound(): JSONObject {
        return JSONObject().apply {
            put("type", "direct")
            put("tag", "direct")
            put("domain_strategy", DNS_STRATEGY)
        }
    }

    /**
     * Filters GENERAL_PROTOCOL_PREFERENCE by what the credentials provide and builds one outbound
     * per match. Example with Vless and Tuic: it produces proxy-vless, proxy-tuic and then urltest
     * "proxy" over both. The default tag is "proxy" and the telegram tag is proxy-tuic.
     */
    private fun createOutboundSet(
        credentials: ConnectionCredentials,
        enableGeneralUrlTest: Boolean,
    ): OutboundSet {
        val availableProtocols = GENERAL_PROTOCOL_PREFERENCE.filter { credentials.hasProtocol(it) }
        if (availableProtocols.isEmpty()) {
            throw IllegalArgumentException("No valid protocol in credentials")
        }

        // With a single protocol, one outbound tagged PROXY_TAG serves both default and telegram
        // traffic. No urltest group is emitted, whatever enableGeneralUrlTest says.
        if (availableProtocols.size == 1) {
            val protocol = availableProtocols.first()
            val serverAddress = getOutboundServerHost(protocol, credentials)
                ?: throw IllegalArgumentException("Missing server host for $protocol")
            return OutboundSet(
                outbounds = JSONArray().apply {
                    put(createOutbound(protocol, credentials, serverAddress, PROXY_TAG))
                },
                bootstrapHosts = listOf(serverAddress),
                defaultOutboundTag = PROXY_TAG,
                telegramOutboundTag = PROXY_TAG,
            )
        }

        val outbounds = JSONArray()
        // The linked set keeps first-seen order and drops a duplicate host when two protocols
        // share one server.
        val bootstrapHosts = linkedSetOf<String>()
        val outboundTagsByProtocol = linkedMapOf<VpnProtocol, String>()

        availableProtocols.forEach { protocol ->
            val serverAddress = getOutboundServerHost(protocol, credentials)
                ?: throw IllegalArgumentException("Missing server host for $protocol")
            val outboundTag = protocolOutboundTag(protocol)
            outbounds.put(createOutbound(protocol, credentials, serverAddress, outboundTag))
            bootstrapHosts += serverAddress
            outboundTagsByProtocol[protocol] = outboundTag
        }

        // Re-reads the tags in general preference order. Every available protocol received a tag,
        // so this list has at least two entries here.
        val generalUrlTestOutbounds = GENERAL_PROTOCOL_PREFERENCE.mapNotNull { outboundTagsByProtocol[it] }
        // With urltest, the group is appended after its members under PROXY_TAG. Without it, the
        // first general preference wins, for example proxy-vless when VLESS is present.
        val defaultOutboundTag = if (enableGeneralUrlTest) {
            outbounds.put(createUrlTestOutbound(PROXY_TAG, generalUrlTestOutbounds))
            PROXY_TAG
        } else {
            generalUrlTestOutbounds.first()
        }
        // Takes the first built tag in TELEGRAM_PROTOCOL_PREFERENCE order and falls back to the
        // first general tag if none matches.
        val telegramOutboundTag = TELEGRAM_PROTOCOL_PREFERENCE
            .mapNotNull { outboundTagsByProtocol[it] }
            .firstOrNull()
            ?: generalUrlTestOutbounds.first()

        return OutboundSet(
            outbounds = outbounds,
            bootstrapHosts = bootstrapHosts.toList(),
            defaultOutboundTag = defaultOutboundTag,
            telegramOutboundTag = telegramOutboundTag,
        )
    }

    /**
     * Builds a group that probes URLTEST_PROBE_URL every URLTEST_INTERVAL across the listed member
     * tags. URLTEST_TOLERANCE is the latency margin, in milliseconds, before sing-box switches
     * members.
     */
    private fun createUrlTestOutbound(
        tag: String,
        outboundTags: List<String>,
    ): JSONObject {
        return JSONObject().apply {
            put("type", "urltest")
            put("tag", tag)
            put("outbounds", JSONArray().apply { outboundTags.forEach { put(it) } })
            put("url", URLTEST_PROBE_URL)
            put("interval", URLTEST_INTERVAL)
            put("tolerance", URLTEST_TOLERANCE)
        }
    }

    /**
     * These per-protocol tags are used only when several protocols are built. An unhandled
     * protocol fails with IllegalStateException from error().
     */
    private fun protocolOutboundTag(protocol: VpnProtocol): String {
        return when (protocol) {
            VpnProtocol.Hysteria2 -> "proxy-hysteria2"
            VpnProtocol.Tuic -> "proxy-tuic"
            VpnProtocol.Vless -> "proxy-vless"
            else -> error("Unsupported protocol: $protocol")
        }
    }

    /**
     * Both variants begin with a port-53 hijack-dns rule, so DNS queries reach the DNS section
     * before any outbound rule. Both also set the bootstrap resolver for domains the route must
     * resolve.
     */
    private fun createRouteConfig(
        routingMode: RoutingMode,
        defaultOutboundTag: String,
        telegramOutboundTag: String,
    ): JSONObject {
        // TunFull has no split rules: after DNS hijack, all traffic goes to defaultOutboundTag.
        if (routingMode == RoutingMode.TunFull) {
            return JSONObject().apply {
                put("auto_detect_interface", true)
                put("override_android_vpn", true)
                put("default_domain_resolver", createBootstrapDomainResolver())
                put("rules", JSONArray().apply {
                    put(JSONObject().apply {
                        put("port", 53)
                        put("action", "hijack-dns")
                    })
                })
                put("final", defaultOutboundTag)
            }
        }

        // Reached only for ProxySplit, since TunFull returns above. Rules are tried in order: DNS
        // hijack, telegram packages, telegram suffixes, then private IPs and
        // DIRECT_RU_DOMAIN_SUFFIXES to direct. Anything left uses defaultOutboundTag.
        return JSONObject().apply {
            put("auto_detect_interface", true)
            put("override_android_vpn", true)
            put("default_domain_resolver", createBootstrapDomainResolver())
            put("rules", JSONArray().apply {
                put(JSONObject().apply {
                    put("port", 53)
                    put("action", "hijack-dns")
                })
                put(JSONObject().apply {
                    put("package_name", JSONArray().apply {
                        TELEGRAM_PACKAGE_NAMES.forEach { packageName -> put(packageName) }
                    })
                    put("outbound", telegramOutboundTag)
                })
                put(JSONObject().apply {
                    put("domain_suffix", JSONArray().apply {
                        TELEGRAM_DNS_DOMAIN_SUFFIXES.forEach { suffix -> put(suffix) }
                    })
                    put("outbound", telegramOutboundTag)
                })
                if (routingMode == RoutingMode.ProxySplit) {
                    put(JSONObject().apply {
                        put("ip_is_private", true)
                        put("outbound", "direct")
                    })
                    put(JSONObject().apply {
                        put("domain_suffix", JSONArray().apply {
                            DIRECT_RU_DOMAIN_SUFFIXES.forEach { suffix -> put(suffix) }
                        })
                        put("outbound", "direct")
                    })
                }
            })
            put("final", defaultOutboundTag)
        }
    }

    /**
     * Both variants define BOOTSTRAP_DNS_TAG as UDP to BOOTSTRAP_DNS_ADDRESS over direct. Each
     * server host that is not an IP gets an exact-domain rule pointing to it, so outbound servers
     * resolve without passing through the proxy they lead to. Blank and duplicate hosts are
     * dropped before the rules are written.
     */
    private fun createDnsConfig(
        outboundServerHosts: List<String>,
        telegramOutboundTag: String,
        routingMode: RoutingMode,
    ): JSONObject {
        // Full tunnel: server hostnames use the bootstrap DNS, everything else plain TCP DNS.
        if (routingMode == RoutingMode.TunFull) {
            // TunFull uses two servers only: the remote one is plain TCP to
            // REMOTE_DNS_TUN_TCP_HOST on REMOTE_DNS_TUN_TCP_PORT, and both detour direct.
            return JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("type", "udp")
                        put("tag", BOOTSTRAP_DNS_TAG)
                        put("server", BOOTSTRAP_DNS_ADDRESS)
                        put("detour", "direct")
                    })
                    put(JSONObject().apply {
                        put("type", "tcp")
                        put("tag", REMOTE_DNS_TAG)
                        put("server", REMOTE_DNS_TUN_TCP_HOST)
                        put("server_port", REMOTE_DNS_TUN_TCP_PORT)
                        put("detour", "direct")
                    })
                })
                put("rules", JSONArray().apply {
                    for (serverHost in outboundServerHosts
                        .filter { host -> host.isNotBlank() && !isValidIpAddress(host) }
                        .distinct()) {
                        put(JSONObject().apply {
                            put("domain", JSONArray().apply { put(serverHost) })
                            put("server", BOOTSTRAP_DNS_TAG)
                        })
                    }
                })
                put("final", REMOTE_DNS_TAG)
                put("strategy", DNS_STRATEGY)
                put("disable_cache", false)
                put("disable_expire", false)
            }
        }

        // ProxySplit defines four servers. Only the telegram DoH server detours through
        // telegramOutboundTag; the other three go direct.
        return JSONObject().apply {
            put("servers", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "udp")
                    put("tag", BOOTSTRAP_DNS_TAG)
                    put("server", BOOTSTRAP_DNS_ADDRESS)
                    put("detour", "direct")
                })
                put(JSONObject().apply {
                    put("type", "https")
                    put("tag", REMOTE_DNS_TAG)
                    put("server", REMOTE_DOH_ADDRESS)
                    put("server_port", 443)
                    put("path", "/dns-query")
                    put("tls", JSONObject().apply {
                        put("enabled", true)
                        put("server_name", REMOTE_DOH_TLS_SERVER_NAME)
                    })
                    put("detour", "direct")
                })
                put(JSONObject().apply {
                    put("type", "https")
                    put("tag", TELEGRAM_DNS_TAG)
                    put("server", TELEGRAM_DOH_ADDRESS)
                    put("server_port", 443)
                    put("path", "/dns-query")
                    put("tls", JSONObject().apply {
                        put("enabled", true)
                        put("server_name", TELEGRAM_DOH_TLS_SERVER_NAME)
                    })
                    put("detour", telegramOutboundTag)
                })
                put(JSONObject().apply {
                    put("type", "udp")
                    put("tag", GEO_DIRECT_DNS_TAG)
                    put("server", GEO_DIRECT_DNS_ADDRESS)
                    put("detour", "direct")
                })
            })
            // The first matching rule wins, so server hostnames come first. A server host under a
            // telegram or DIRECT_RU suffix therefore still resolves through bootstrap DNS.
            put("rules", JSONArray().apply {
                // Server hostnames resolve through the bootstrap DNS.
                for (serverHost in outboundServerHosts
                    .filter { host -> host.isNotBlank() && !isValidIpAddress(host) }
                    .distinct()) {
                    put(JSONObject().apply {
                        put("domain", JSONArray().apply { put(serverHost) })
                        put("server", BOOTSTRAP_DNS_TAG)
                    })
                }
                put(JSONObject().apply {
                    put("package_name", JSONArray().apply {
                        TELEGRAM_PACKAGE_NAMES.forEach { packageName -> put(packageName) }
                    })
                    put("server", TELEGRAM_DNS_TAG)
                })
                put(JSONObject().apply {
                    put("domain_suffix", JSONArray().apply {
                        TELEGRAM_DNS_DOMAIN_SUFFIXES.forEach { suffix -> put(suffix) }
                    })
                    put("server", TELEGRAM_DNS_TAG)
                })
                put(JSONObject().apply {
                    put("domain_suffix", JSONArray().apply {
                        DIRECT_RU_DOMAIN_SUFFIXES.forEach { suffix -> put(suffix) }
                    })
                    put("server", GEO_DIRECT_DNS_TAG)
                })
            })
            // A name matched by no rule goes to the remote DoH server, which is reached over
            // direct.
            put("final", REMOTE_DNS_TAG)
            put("strategy", DNS_STRATEGY)
            put("disable_cache", false)
            put("disable_expire", false)
        }
    }

    /**
     * Result of createOutboundSet. It carries the outbounds to copy in order, the hosts for DNS
     * bootstrap rules, the route final tag, and the tag used by telegram route rules and the
     * telegram DNS detour.
     */
    private data class OutboundSet(
        val outbounds: JSONArray,
        val bootstrapHosts: List<String>,
        val defaultOutboundTag: String,
        val telegramOutboundTag: String,
    )
    
    /**
     * Get sing-box log level.
     */
    private fun getSingBoxLogLevel(): String = "warn"
}
